package org.vellera.client;

import org.vellera.core.SOAPMessage;

/**
 * Sees every request message of a client proxy before it is sent, and every reply.
 */
public interface SOAPInterceptor {
    void preRequest(SOAPMessage request);

    void postResponse(SOAPMessage response);
}
