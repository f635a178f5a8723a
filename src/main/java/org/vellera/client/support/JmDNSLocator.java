/*
 * Finds an engine endpoint from services announced over multicast DNS. start() registers a
 * listener for a plain and a secure service type, and the listeners fill one synchronized cache
 * per type as services are resolved and drop entries when services are withdrawn. locate() picks
 * the cache that matches the secure flag, may wait up to the timeout for a first announcement, and
 * turns one cached entry into an http or https URL. start() must run before announcements can be
 * seen, and stop() closes the JmDNS instance.
 */
package org.vellera.client.support;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vellera.core.Endpoint;
import org.vellera.core.EndpointLocator;
import org.vellera.core.LocatorException;

/**
 * <code>EndpointLocator</code> that retrieves the engine URL from
 * services announced via JmDNS.
 */
public class JmDNSLocator implements EndpointLocator {
    private static final Log LOG = LogFactory.getLog(JmDNSLocator.class);
    private JmDNS _jmdns = null;
    /**
     * Keyed by service name. Each map is also the monitor that locate() waits on and that
     * addService notifies.
     */
    private Map _services
            = Collections.synchronizedMap(new HashMap());
    private Map _secureServices
            = Collections.synchronizedMap(new HashMap());
    private boolean _secure;
    /**
     * Milliseconds that locate() waits for a first announcement; zero or less means no wait.
     */
    private long _timeout;
    private String _serviceType;
    private String _secureServiceType;

    public JmDNSLocator(String serviceType, String secureServiceType) {
        _serviceType = serviceType;
        _secureServiceType = secureServiceType;
    }

    public void start() throws Exception {
        // Bound to the local host's address: where that is a loopback address, JmDNS() would bind
        // to none and fail.
        _jmdns = new JmDNS(InetAddress.getLocalHost());
        // Each type gets its own Listener instance, and the listener routes by the type string it
        // is handed.
        _jmdns.addServiceListener(_serviceType, new Listener());
        _jmdns.addServiceListener(_secureServiceType, new Listener());
    }

    public void stop() throws Exception {
        _jmdns.close();
    }

    public Endpoint locate() throws LocatorException {
        // The secure flag selects both the cache and the URL scheme, so a secure lookup never
        // returns a plain service.
        Map cache = (isSecure()) ? _secureServices: _services;
        String scheme = (isSecure()) ? "https": "http";
        // Wait for a service to be announced if none is known yet
        if (cache.isEmpty() && _timeout > 0) {
            synchronized (cache) {
                try {
                    // Returns on notifyAll from addService or once the timeout elapses. Either
                    // way, locateNoWait checks the cache again, so a cache that is still empty
                    // ends in LocatorException.
                    cache.wait(_timeout);
                } catch (InterruptedException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Interrupted while waiting for endpoint", e);
                    }
                }
            }
        }
        return locateNoWait(cache, scheme);
    }

    public boolean isSecure() {
        return _secure;
    }

    public void setSecure(boolean secure) {
        _secure = secure;
    }

    public long getTimeout() {
        return _timeout;
    }

    public void setTimeout(long timeout) {
        _timeout = timeout;
    }

    private Endpoint locateNoWait(Map cache, String scheme) throws LocatorException {
        if (cache.isEmpty()) {
            throw new LocatorException("Engine endpoint not found");
        }
        ServiceInfo info = null;
        synchronized (cache) {
            // Takes whichever entry the HashMap iterates first. With several services announced,
            // the one returned does not follow the order of announcement.
            info = (ServiceInfo)cache.values().iterator().next();
        }
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("Engine URL located: " + info.getURL(scheme));
            }
            // Wrapping the URL in StaticEndpointLocator yields an Endpoint whose toURL returns
            // this fixed URL.
            return new StaticEndpointLocator(new URL(info.getURL(scheme))).locate();
        } catch (MalformedURLException e) {
            throw new LocatorException(e);
        }
    }

    private class Listener implements ServiceListener {
        public void addService(JmDNS jmdns, String type, String name) {
            Map cache = null;
            if (StringUtils.equals(_serviceType, type)) {
                cache = _services;
            } else if (StringUtils.equals(_secureServiceType, type)) {
                cache = _secureServices;
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Unknown service type added: " + type);
                }
                return;
            }
            ServiceInfo info = jmdns.getServiceInfo(type, name);
            // A service that could not be resolved in time is not cached.
            if (info == null) {
                return;
            }
            synchronized (cache) {
                // Storing under the service name means a re-announcement replaces the earlier
                // entry instead of adding a second one. notifyAll wakes any locate() waiting on
                // this cache.
                cache.put(name, info);
                cache.notifyAll();
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Service added to cache: " + info);
            }
        }

        public void removeService(JmDNS jmdns, String type, String name) {
            if (StringUtils.equals(_serviceType, type)) {
                // A removal for an unknown type changes nothing but is still logged.
                _services.remove(name);
            } else if (StringUtils.equals(_secureServiceType, type)) {
                _secureServices.remove(name);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Service removed from cache: " + name);
            }
        }

        public void resolveService(JmDNS jmdns, String type, String name, ServiceInfo info) {
        }
    }
}
