/*
 * Turns any exception into a Server SOAP fault that carries the exception as detail. The fault
 * string takes the exception's message only when that message is neither null nor empty.
 */
package org.vellera.service.support;

import org.apache.commons.lang.StringUtils;
import org.vellera.core.SOAPFault;
import org.vellera.service.ExceptionResolver;

public class DefaultExceptionResolver implements ExceptionResolver {
    public SOAPFault resolveException(Exception ex) {
        SOAPFault fault = new SOAPFault();
        fault.addDetail(ex);
        fault.setFaultCode(SOAPFault.FAULT_CODE_SERVER);
        if (!StringUtils.isEmpty(ex.getMessage())) {
            fault.setFaultString(ex.getMessage());
        }
        return fault;
    }
}
