package org.vellera.service;

import org.vellera.core.SOAPFault;

/**
 * Turns an exception from a service into the fault that answers the request.
 */
public interface ExceptionResolver {
    SOAPFault resolveException(Exception ex);
}
