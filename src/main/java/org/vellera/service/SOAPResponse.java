/*
 * Gives a service the message that it writes its answer into.
 */
package org.vellera.service;

import org.vellera.core.SOAPMessage;

public interface SOAPResponse {
    SOAPMessage getResponseMessage();
}
