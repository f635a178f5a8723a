package org.vellera.service;

public interface ServiceFilterChain {
    /**
     * Runs the next filter, or the service after the last one.
     */
    boolean doFilter(SOAPRequest request, SOAPResponse response) throws Exception;

    /**
     * Sets the status that the request is answered with, such as 401, and ends the chain.
     */
    void setStatus(int status);
}
