package org.vellera.client;

/**
 * Implemented by every client proxy, beside its service interface.
 */
public interface Stub {
    /**
     * Sets the timeout of the proxy's transport, in milliseconds.
     */
    void setTimeout(long timeout);
}
