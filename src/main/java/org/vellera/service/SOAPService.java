package org.vellera.service;

/**
 * A service that answers a SOAP request by filling in the response message.
 */
public interface SOAPService {
    void service(SOAPRequest request, SOAPResponse response) throws Exception;
}
