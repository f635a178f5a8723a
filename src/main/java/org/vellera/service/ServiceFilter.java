package org.vellera.service;

/**
 * Runs before a service. It passes the request on with chain.doFilter, or stops it and returns
 * false, optionally with a status set on the chain.
 */
public interface ServiceFilter {
    boolean doFilter(SOAPRequest request, SOAPResponse response, ServiceFilterChain chain) throws Exception;
}
