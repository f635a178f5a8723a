/*
 * Implements SOAPResponse by handing out the one message given at construction, which a service
 * then fills in.
 */
package org.vellera.service;

import org.vellera.core.SOAPMessage;

public class DefaultSOAPResponse implements SOAPResponse {
    private SOAPMessage _responseMessage;

    public DefaultSOAPResponse(SOAPMessage responseMessage) {
        _responseMessage = responseMessage;
    }

    public SOAPMessage getResponseMessage() {
        return _responseMessage;
    }
}
