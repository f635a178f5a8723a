/*
 * Supplies one fixed, configured URL as the endpoint, set through a constructor or a setter. The
 * String forms parse the text and throw MalformedURLException on bad input.
 */
package org.vellera.client.support;

import java.net.MalformedURLException;
import java.net.URL;

import org.vellera.core.Endpoint;
import org.vellera.core.EndpointLocator;
import org.vellera.core.LocatorException;

public class StaticEndpointLocator implements EndpointLocator {
    private URL _endpoint;

    public StaticEndpointLocator() {
    }

    public StaticEndpointLocator(String endpoint)
            throws MalformedURLException {
        _endpoint = new URL(endpoint);
    }

    public StaticEndpointLocator(URL endpoint) {
        _endpoint = endpoint;
    }

    //============================================================
    // Methods from
    //     org.vellera.core.EndpointLocator
    //============================================================
    public Endpoint locate() throws LocatorException {
        // A new Endpoint is made on each call, but it reads the field only when toURL runs. So a
        // later setEndpoint changes the URL seen through Endpoints already returned, and with the
        // no-argument constructor and no setter call, toURL returns null.
        return new Endpoint() {
            public URL toURL() {
                return _endpoint;
            }
        };
    }

    //============================================================
    // Public methods
    //============================================================
    public void setEndpoint(URL endpoint) {
        _endpoint = endpoint;
    }

    public void setEndpoint(String endpoint) throws MalformedURLException {
        _endpoint = new URL(endpoint);
    }
}
