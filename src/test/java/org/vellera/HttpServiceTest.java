/*
 * Starts one Jetty server for the whole class and checks each feature end to end. Calls go either
 * through proxies that ServiceProxyFactoryBean builds for a path on that server, or as
 * hand-written envelopes posted with HttpURLConnection, where only the HTTP status is read. The
 * tests also share two static values in TestServices: Slow.CALLS, which a test resets before each
 * slow call, and RecordingFilter.last.
 */
package org.vellera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.vellera.TestServices.data;
import static org.vellera.TestServices.text;
import static org.vellera.example.EchoExample.element;
import static org.vellera.example.EchoExample.url;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.vellera.client.Stub;
import org.vellera.client.proxy.ServiceProxyFactoryBean;
import org.vellera.client.support.BasicAuthInterceptor;
import org.vellera.client.support.StaticEndpointLocator;
import org.vellera.client.transport.HttpTransport;
import org.vellera.core.SOAPConstants;
import org.vellera.core.TransportException;
import org.vellera.example.EchoExample;

/**
 * Each feature over HTTP, with the services under DispatcherServlet in Jetty as the example runs them.
 */
public class HttpServiceTest {
    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = EchoExample.startServer("classpath:test-servlet.xml");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * No container manages this factory, so afterPropertiesSet is called here, before getObject
     * hands out the proxy.
     */
    static TestServices.Client client(String path, HttpTransport transport, List soapInterceptors) throws Exception {
        ServiceProxyFactoryBean factory = new ServiceProxyFactoryBean();
        factory.setServiceInterface(TestServices.Client.class);
        factory.setEndpointLocator(new StaticEndpointLocator(url(server, path)));
        factory.setTransport(transport);
        factory.setSoapInterceptors(soapInterceptors);
        factory.afterPropertiesSet();
        return (TestServices.Client)factory.getObject();
    }

    static TestServices.Client client(String path) throws Exception {
        return client(path, new HttpTransport(), Collections.EMPTY_LIST);
    }

    static TestServices.Client slowClient(HttpTransport transport) throws Exception {
        // The proxy is then cast to Stub, and its setTimeout of 1000 ms reaches the given
        // transport. That is half of the 2000 ms that Slow sleeps on its first call, so the first
        // attempt times out.
        TestServices.Client client = client("/slow", transport, Collections.EMPTY_LIST);
        ((Stub)client).setTimeout(1000);
        return client;
    }

    /**
     * Posts a SOAP envelope holding the given header and body and returns the HTTP status.
     */
    static int post(String path, String authorization, String header, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url(server, path)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The header and body are pasted in as raw text, so they must be well-formed XML
            // fragments; an empty header string still leaves an empty Header element.
            out.write(("<s:Envelope xmlns:s='" + SOAPConstants.NS_URI_SOAP_ENV + "'><s:Header>" + header
                    + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>").getBytes());
        }
        // getResponseCode returns error statuses such as 401 or 500 as plain numbers, so callers
        // assert on them without catching anything.
        return connection.getResponseCode();
    }

    @Test
    public void aSpringContextMakesAProxyThatRunsItsAdvice() throws Exception {
        List calls = new ArrayList();
        StaticEndpointLocator locator = new StaticEndpointLocator(url(server, "/echo"));
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("client", ServiceProxyFactoryBean.class, bean -> bean.getPropertyValues()
                .add("serviceInterface", TestServices.Client.class)
                .add("endpointLocator", locator)
                .add("soapInterceptors", Collections.singletonList(new BasicAuthInterceptor("demo", "secret")))
                .add("aopInterceptors", Collections.singletonList((MethodInterceptor)invocation -> {
                    // Records the method name, then proceed passes the call on toward the SOAP
                    // call; without it no request would be sent.
                    calls.add(invocation.getMethod().getName());
                    return invocation.proceed();
                })));
        context.refresh();

        TestServices.Client client = (TestServices.Client)context.getBean("client");

        assertEquals("hello", text(client.call(element("echo", "hello"))));
        // The test never calls setTimeout itself, yet it is expected first, so the proxy receives
        // that call before the test's own call.
        assertEquals(Arrays.asList("setTimeout", "call"), calls);
        context.close();
    }

    @Test
    public void basicAuthLetsOnlyTheRightCredentialsIn() throws Exception {
        try {
            client("/echo", new HttpTransport(),
                    Collections.singletonList(new BasicAuthInterceptor("demo", "wrong"))).call(element("echo", "x"));
            fail();
        } catch (TransportException expected) {
        }
        // A raw post with no Authorization header is refused with 401. A proxy without credentials
        // still gets an answer from /open, so the check depends on the path.
        assertEquals(401, post("/echo", null, "", "<echo>x</echo>"));
        assertEquals("open", text(client("/open").call(element("echo", "open"))));
    }

    @Test
    public void wsSecurityUsernameTokenIsChecked() throws Exception {
        String token = "<wsse:Security xmlns:wsse='http://schemas.xmlsoap.org/ws/2002/07/secext'>"
                + "<wsse:UsernameToken><wsse:Username>demo</wsse:Username>"
                + "<wsse:Password Type='wsse:PasswordText'>%s</wsse:Password></wsse:UsernameToken></wsse:Security>";

        assertEquals(200, post("/echo", null, String.format(token, "secret"), "<echo>x</echo>"));
        assertEquals(401, post("/echo", null, String.format(token, "wrong"), "<echo>x</echo>"));
        // A line break and indentation before UsernameToken must not change the result: the
        // password is still accepted.
        String indented = String.format(token, "secret").replace("<wsse:UsernameToken>", "\n  <wsse:UsernameToken>");
        assertEquals(200, post("/echo", null, indented, "<echo>x</echo>"));
    }

    @Test
    public void anExceptionOfTheServiceComesBackAsAFault() throws Exception {
        // The raw post only sees status 500. Through a proxy, the same fault comes back as the
        // service's own IllegalStateException, message included.
        assertEquals(500, post("/fail", null, "", "<order>7</order>"));
        try {
            client("/fail").call(element("order", "7"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no such order: 7", e.getMessage());
        }
    }

    @Test
    public void attachmentsTravelBothWays() throws Exception {
        // Upload joins the body text "note", a colon and the attachment bytes "contents". Download
        // sends the request text back as attachment bytes, which the proxy returns because the
        // return type is DataHandler.
        assertEquals("note:contents", text(client("/upload").upload(element("name", "note"), data("contents"))));
        assertArrayEquals("abc".getBytes(),
                client("/download").download(element("name", "abc")).getInputStream().readAllBytes());
    }

    @Test
    public void aTimedOutCallIsRetriedOnlyWhenRetryIsOn() throws Exception {
        HttpTransport retrying = new HttpTransport();
        retrying.setRetryOnTimeout(true);
        retrying.setRetryCount(2);
        // With CALLS at 0, the first attempt sleeps past the timeout. With retry on and a count of
        // 2, the retried call finds CALLS at 1 and returns at once with the text "late".
        TestServices.Slow.CALLS.set(0);
        assertEquals("late", text(slowClient(retrying).call(element("x", "late"))));

        TestServices.Slow.CALLS.set(0);
        try {
            // A default transport, with CALLS reset again, hits the same slow first call and ends
            // in TransportException.
            slowClient(new HttpTransport()).call(element("x", "late"));
            fail();
        } catch (TransportException expected) {
        }
    }

    @Test
    public void theServiceSideSeesTheHttpRequest() throws Exception {
        assertEquals(200, post("/details?tag=blue", null, "", "<echo>x</echo>"));
        // The recorded URI leaves out the query string, and each parameter comes as a String
        // array, here {"blue"} for tag=blue.
        assertEquals("/details", TestServices.RecordingFilter.last.getRequestURI());
        assertArrayEquals(new String[] {"blue"},
                (String[])TestServices.RecordingFilter.last.getRequestParameters().get("tag"));
    }
}
