package org.vellera.service;

import java.security.Principal;
import java.util.Map;

import org.vellera.core.SOAPMessage;

/**
 * The request message, with what is known of the request that carried it.
 */
public interface SOAPRequest {
    SOAPMessage getRequestMessage();

    String getContextPath();

    String getHostName();

    Map getRequestParameters();

    String getRequestScheme();

    String getRequestURI();

    int getServerPort();

    Principal getUserPrincipal();
}
