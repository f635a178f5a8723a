package org.vellera.client;

import org.vellera.core.SOAPFault;

/**
 * Turns a fault received by a client proxy into the exception that the call throws.
 */
public interface FaultResolver {
    Exception resolveFault(SOAPFault fault);
}
