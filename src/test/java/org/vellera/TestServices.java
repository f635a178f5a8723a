/*
 * Supplies the service beans that the tests export, the client interface that their proxies
 * implement, and two helpers: text reads an element's text, and data wraps a string as a
 * text/plain attachment. Slow.CALLS and RecordingFilter.last are static, so their values outlive a
 * single request and are shared across tests.
 */
package org.vellera;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.xmlbeans.XmlObject;
import org.vellera.example.EchoExample;
import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.ServiceFilter;
import org.vellera.service.ServiceFilterChain;

/**
 * The services that the tests export, and the client interface that calls them.
 */
public class TestServices {
    /**
     * For a proxy, the XmlObject argument becomes the request body and a DataHandler argument
     * becomes an attachment; download's DataHandler result is the reply's first attachment.
     */
    public interface Client {
        XmlObject call(XmlObject request) throws Exception;

        XmlObject upload(XmlObject request, DataHandler data) throws Exception;

        DataHandler download(XmlObject request) throws Exception;
    }

    public static class Failing {
        public XmlObject fail(XmlObject request) {
            throw new IllegalStateException("no such order: " + text(request));
        }
    }

    /**
     * Answers with the text of the request and of its attachment.
     */
    public static class Upload {
        public XmlObject upload(XmlObject request, DataHandler data) throws IOException {
            return EchoExample.element("uploaded", text(request) + ":" + new String(data.getInputStream().readAllBytes()));
        }
    }

    public static class Download {
        public DataHandler download(XmlObject request) {
            return data(text(request));
        }
    }

    /**
     * Slower than the clients' timeout on its first call after CALLS is reset.
     */
    public static class Slow {
        public static final AtomicInteger CALLS = new AtomicInteger();

        public XmlObject call(XmlObject request) throws InterruptedException {
            // getAndIncrement returns the old count, so only the call that finds 0, the first one
            // after a reset, sleeps.
            if (CALLS.getAndIncrement() == 0) {
                Thread.sleep(2000);
            }
            return EchoExample.element("done", text(request));
        }
    }

    /**
     * Keeps the last request it passes on.
     */
    public static class RecordingFilter implements ServiceFilter {
        public static SOAPRequest last;

        public boolean doFilter(SOAPRequest request, SOAPResponse response, ServiceFilterChain chain) throws Exception {
            last = request;
            return chain.doFilter(request, response);
        }
    }

    public static String text(XmlObject xml) {
        // getTextValue joins all the text inside the element, so for <echo>hi</echo> this gives
        // "hi".
        return xml.newCursor().getTextValue();
    }

    public static DataHandler data(String text) {
        return new DataHandler(new ByteArrayDataSource(text.getBytes(), "text/plain"));
    }
}
