/*
 * Runs a full SOAP echo round trip in one process. startServer brings up Jetty with a Spring
 * DispatcherServlet, and url builds the endpoint from the port actually bound. main then builds a
 * proxy for Echo that sends Basic credentials through an interceptor. element builds the
 * one-element documents used for the request and, in EchoService, for the reply.
 */
package org.vellera.example;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.servlet.DispatcherServlet;
import org.vellera.client.proxy.ServiceProxyFactoryBean;
import org.vellera.client.support.BasicAuthInterceptor;
import org.vellera.client.support.StaticEndpointLocator;
import org.vellera.service.SOAPRequest;
import org.vellera.service.support.AbstractAuthFilter;

/**
 * Starts Jetty on 127.0.0.1 with a DispatcherServlet whose context is echo-servlet.xml, then
 * calls its "/echo" service through a client proxy with Basic credentials and prints the reply.
 */
public class EchoExample {
    /**
     * The client's view of the service.
     */
    public interface Echo {
        XmlObject echo(XmlObject request) throws Exception;
    }

    /**
     * The exported bean: it answers with the request's text in an echoReply element.
     */
    public static class EchoService {
        public XmlObject echo(XmlObject request) {
            // getTextValue on a cursor at the document start returns all the text in the request.
            // So <echo>hi there</echo> becomes <echoReply>hi there</echoReply>.
            return element("echoReply", request.newCursor().getTextValue());
        }
    }

    /**
     * Accepts one user.
     */
    public static class OneUserFilter extends AbstractAuthFilter {
        private String _userName;
        private String _password;

        public OneUserFilter(String userName, String password) {
            _userName = userName;
            _password = password;
        }

        protected boolean validateCredentials(String userName, String password, SOAPRequest request) {
            // Both values must match exactly; a null name or password from the request compares
            // false.
            return _userName.equals(userName) && _password.equals(password);
        }
    }

    public static XmlObject element(String name, String text) {
        XmlObject doc = XmlObject.Factory.newInstance();
        XmlCursor cursor = doc.newCursor();
        // The cursor starts on the start-of-document token. Moving to the next token lets the
        // insert place the element inside the document as its root.
        cursor.toNextToken();
        cursor.insertElementWithText(name, text);
        cursor.dispose();
        return doc;
    }

    /**
     * Starts Jetty on 127.0.0.1 and a free port, with a DispatcherServlet at the root.
     */
    public static Server startServer(String contextConfigLocation) throws Exception {
        // Port 0 lets the operating system pick a free port, which url reads back later.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder servlet = new ServletHolder(new DispatcherServlet());
        servlet.setInitParameter("contextConfigLocation", contextConfigLocation);
        // Loads the servlet at startup, so its Spring context is created when the server starts,
        // not on the first request.
        servlet.setInitOrder(1);
        context.addServlet(servlet, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String url(Server server, String path) {
        return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + path;
    }

    public static void main(String[] args) throws Exception {
        Server server = startServer("classpath:echo-servlet.xml");
        try {
            ServiceProxyFactoryBean client = new ServiceProxyFactoryBean();
            client.setServiceInterface(Echo.class);
            client.setEndpointLocator(new StaticEndpointLocator(url(server, "/echo")));
            client.setSoapInterceptors(Collections.singletonList(new BasicAuthInterceptor("demo", "secret")));
            // No Spring container runs here, so the factory's initialisation is called by hand
            // before getObject().
            client.afterPropertiesSet();
            Echo echo = (Echo)client.getObject();
            // The arguments are joined with spaces to form the echo element's text.
            System.out.println(echo.echo(element("echo", String.join(" ", args))).xmlText());
        } finally {
            server.stop();
        }
    }
}
