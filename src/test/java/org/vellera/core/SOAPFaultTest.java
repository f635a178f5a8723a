/*
 * Sends a SOAPFault through serialization and parsing, then turns it back into an exception with
 * SimpleFaultResolver. Before resolving, sendAndResolve checks that the fault code and fault
 * string survive the trip.
 */
package org.vellera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.vellera.client.support.SimpleFaultResolver;
import org.vellera.service.support.DefaultExceptionResolver;
import org.xmlsoap.soap.envelope.FaultDocument;

public class SOAPFaultTest {
    /**
     * Writes the fault, reads it back as a text/xml message, and rebuilds a SOAPFault from the
     * parsed Fault body element.
     */
    static Exception sendAndResolve(SOAPFault fault) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fault.writeTo(out);
        SOAPMessage read = SOAPMessageTest.read(out.toByteArray(), "text/xml");
        assertTrue(read.isFault());
        FaultDocument doc = (FaultDocument)read.getBodyElement(FaultDocument.class);
        SOAPFault received = new SOAPFault(doc.getFault());
        assertEquals(fault.getFaultCode(), received.getFaultCode());
        assertEquals(fault.getFaultString(), received.getFaultString());
        return new SimpleFaultResolver().resolveFault(received);
    }

    @Test
    public void anExceptionTravelsAsAFaultAndIsRebuilt() throws Exception {
        // The resolver files an IllegalArgumentException under the server fault code. The far side
        // rebuilds the same class with the message "bad input".
        SOAPFault fault = new DefaultExceptionResolver().resolveException(new IllegalArgumentException("bad input"));

        Exception rebuilt = sendAndResolve(fault);

        assertEquals(SOAPConstants.FAULT_CODE_SERVER, fault.getFaultCode());
        assertEquals(IllegalArgumentException.class, rebuilt.getClass());
        assertEquals("bad input", rebuilt.getMessage());
    }

    @Test
    public void aFaultNamingNoBuildableExceptionBecomesSOAPFaultException() throws Exception {
        SOAPFault plain = new SOAPFault(SOAPConstants.FAULT_CODE_CLIENT, "no detail", null);
        // This fault is built from an anonymous Exception subclass. Like the plain fault with null
        // detail, it comes back as a SOAPFaultException that keeps the fault string.
        SOAPFault unknown = FaultHelper.createFault("unknown class", new Exception() {
        });

        assertEquals("no detail", ((SOAPFaultException)sendAndResolve(plain)).getMessage());
        assertEquals("unknown class", ((SOAPFaultException)sendAndResolve(unknown)).getFault().getFaultString());
    }
}
