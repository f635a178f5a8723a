/*
 * Delivers a SOAP request in-process to an exporter rather than over a network, and returns the
 * response message that was passed in. Any exception the exporter throws is mapped by the
 * exception resolver to a SOAP fault, which becomes the response body. Only a failure to build
 * that fault escapes, as a TransportException.
 */
package org.vellera.service.transport;

import org.apache.xmlbeans.XmlException;
import org.vellera.core.EndpointLocator;
import org.vellera.core.SOAPException;
import org.vellera.core.SOAPFault;
import org.vellera.core.SOAPMessage;
import org.vellera.core.TransportException;
import org.vellera.core.transport.AbstractTransport;
import org.vellera.service.DefaultSOAPRequest;
import org.vellera.service.DefaultSOAPResponse;
import org.vellera.service.ExceptionResolver;
import org.vellera.service.exporter.SOAPServiceExporter;
import org.vellera.service.support.DefaultExceptionResolver;

public class SOAPServiceTransport extends AbstractTransport {
    private SOAPServiceExporter _exporter;

    /**
     * Used unless replaced through setExceptionResolver.
     */
    private ExceptionResolver _exceptionResolver = new DefaultExceptionResolver();

    public SOAPServiceTransport() {

    }

    public SOAPMessage send(SOAPMessage request, EndpointLocator endpoint) throws TransportException, XmlException {
        // Starts each call with a new, empty response message for the exporter to fill.
        return send(request, new SOAPMessage(), endpoint);
    }

    public SOAPMessage send(SOAPMessage request, SOAPMessage response, EndpointLocator endpoint) throws TransportException, XmlException {
        DefaultSOAPRequest soapRequest = new DefaultSOAPRequest(request);
        DefaultSOAPResponse soapResponse = new DefaultSOAPResponse(response);
        try {
            _exporter.handleRequest(soapRequest, soapResponse);
        } catch (Exception e) {
            // Catches every Exception, checked or not, so exporter failures reach the caller as a
            // fault body rather than as a thrown error.
            SOAPFault soapFault = _exceptionResolver.resolveException(e);
            try {
                response.setBodyElement(soapFault.toFaultDocument());
            } catch (SOAPException e1) {
                throw new TransportException("Error constructing SOAP Fault", e1);
            }
        }

        // This is the same object the caller passed in, returned whether the exporter completed or
        // a fault body was set.
        return response;
    }

    public void setExceptionResolver(ExceptionResolver exceptionResolver) {
        _exceptionResolver = exceptionResolver;
    }

    public void setExporter(SOAPServiceExporter exporter) {
        _exporter = exporter;
    }
}
