/*
 * Turns a SOAP fault into an exception through the fault's own conversion, and wraps the fault in
 * SOAPFaultException when that conversion gives null.
 */
package org.vellera.client.support;

import org.vellera.client.FaultResolver;
import org.vellera.core.SOAPFault;
import org.vellera.core.SOAPFaultException;

public class SimpleFaultResolver implements FaultResolver {
    public Exception resolveFault(SOAPFault fault) {
        Exception ex = fault.toException();
        if (ex == null) {
            ex = new SOAPFaultException(fault);
        }
        return ex;
    }
}
