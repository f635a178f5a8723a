/*
 * Keeps the request message, fixed by the constructor and without a setter, next to HTTP-style
 * details that each have a plain setter and getter. Each getter returns just what its setter last
 * stored, so anything never set reads as null, or as 0 for the port.
 */
package org.vellera.service;

import java.security.Principal;
import java.util.Map;

import org.vellera.core.SOAPMessage;

/**
 * Holds the request message; the request's details stay unset unless a transport sets them.
 */
public class DefaultSOAPRequest implements SOAPRequest {
    private SOAPMessage _requestMessage;
    private String _contextPath;
    private String _hostName;
    /**
     * Null, not an empty map, until setRequestParameters is called; the map passed in is stored as
     * that same reference.
     */
    private Map _requestParameters;
    private String _requestScheme;
    private String _requestURI;
    /**
     * An int, so a port that was never set reads as 0 rather than null.
     */
    private int _serverPort;
    private Principal _userPrincipal;

    public DefaultSOAPRequest(SOAPMessage requestMessage) {
        _requestMessage = requestMessage;
    }

    public SOAPMessage getRequestMessage() {
        return _requestMessage;
    }

    public String getContextPath() {
        return _contextPath;
    }

    public void setContextPath(String contextPath) {
        _contextPath = contextPath;
    }

    public String getHostName() {
        return _hostName;
    }

    public void setHostName(String hostName) {
        _hostName = hostName;
    }

    public Map getRequestParameters() {
        return _requestParameters;
    }

    public void setRequestParameters(Map requestParameters) {
        _requestParameters = requestParameters;
    }

    public String getRequestScheme() {
        return _requestScheme;
    }

    public void setRequestScheme(String requestScheme) {
        _requestScheme = requestScheme;
    }

    public String getRequestURI() {
        return _requestURI;
    }

    public void setRequestURI(String requestURI) {
        _requestURI = requestURI;
    }

    public int getServerPort() {
        return _serverPort;
    }

    public void setServerPort(int serverPort) {
        _serverPort = serverPort;
    }

    public Principal getUserPrincipal() {
        return _userPrincipal;
    }

    public void setUserPrincipal(Principal userPrincipal) {
        _userPrincipal = userPrincipal;
    }
}
