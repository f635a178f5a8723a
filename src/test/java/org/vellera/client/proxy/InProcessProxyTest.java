/*
 * Tests the proxy's handling of calls and replies without HTTP. A proxy from getClientProxy has
 * its transport replaced by a SOAPServiceTransport, which hands each request to a
 * JavaServiceExporter wrapping the given service. Every proxy in a test shares one transport
 * field, and each call to proxy() gives that transport a new exporter.
 */
package org.vellera.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.vellera.TestServices.data;
import static org.vellera.TestServices.text;
import static org.vellera.example.EchoExample.element;

import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.vellera.TestServices;
import org.vellera.client.Stub;
import org.vellera.client.support.StaticEndpointLocator;
import org.vellera.core.SOAPFaultException;
import org.vellera.example.EchoExample;
import org.vellera.service.exporter.JavaServiceExporter;
import org.vellera.service.transport.SOAPServiceTransport;

/**
 * A proxy from getClientProxy that calls a JavaServiceExporter in process.
 */
public class InProcessProxyTest {
    private SOAPServiceTransport _transport = new SOAPServiceTransport();

    private TestServices.Client proxy(Object service) {
        JavaServiceExporter exporter = new JavaServiceExporter();
        exporter.setService(service);
        _transport.setExporter(exporter);
        Stub stub = ServiceProxyFactoryBean.getClientProxy(TestServices.Client.class, new StaticEndpointLocator());
        ((ServiceInterceptor)((Advised)stub).getAdvisors()[0].getAdvice()).setTransport(_transport);
        return (TestServices.Client)stub;
    }

    @Test
    public void aCallReturnsTheServicesReply() throws Exception {
        assertEquals("hi", text(proxy(new EchoExample.EchoService()).call(element("echo", "hi"))));
    }

    @Test
    public void anExceptionOfTheServiceIsThrownByTheCall() throws Exception {
        try {
            proxy(new TestServices.Failing()).call(element("order", "7"));
            fail();
        } catch (IllegalStateException e) {
            // The service's exception is rebuilt on the client with its type and message intact.
            assertEquals("no such order: 7", e.getMessage());
        }
    }

    @Test
    public void dataHandlerArgumentsTravelAsAttachments() throws Exception {
        assertEquals("note:contents",
                text(proxy(new TestServices.Upload()).upload(element("name", "note"), data("contents"))));
        try {
            // The echo service has no method that takes an attachment.
            proxy(new EchoExample.EchoService()).upload(element("name", "note"), data("contents"));
            fail();
        } catch (SOAPFaultException e) {
            // The lookup failure reaches the caller as a SOAPFaultException whose message starts
            // with the exporter's error.
            assertTrue(e.getMessage().startsWith("Unable to find service method"));
        }
    }

    @Test
    public void setTimeoutReachesTheTransport() {
        Stub stub = (Stub)proxy(new EchoExample.EchoService());
        // ServiceInterceptor answers a Stub method by passing the Long argument's value to its
        // transport, so 1234 shows up on the shared SOAPServiceTransport.
        stub.setTimeout(1234);
        assertEquals(1234, _transport.getTimeout());
    }
}
