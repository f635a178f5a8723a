/*
 * Adds HTTP Basic authentication to each outgoing SOAP message. The credentials are encoded once,
 * at construction, and the same header value is put into the request's MIME headers before every
 * send. Responses are left untouched.
 */
package org.vellera.client.support;

import java.util.Map;

import org.vellera.client.SOAPInterceptor;
import org.vellera.core.SOAPMessage;
import org.vellera.core.io.Base64;

public class BasicAuthInterceptor implements SOAPInterceptor {
    static final String AUTH_HEADER = "Authorization";

    private String _authString;

    //============================================================
    // Construction
    //============================================================
    public BasicAuthInterceptor(String username, String password) {
        // The credentials are joined as username:password, so "user" and "pw" give "user:pw".
        // getBytes uses the platform's default charset.
        StringBuffer authStringBuffer = new StringBuffer()
            .append(username).append(":").append(password);
        byte[] authBytes = authStringBuffer.toString().getBytes();
        _authString = new StringBuffer()
            .append("Basic ")
            .append(Base64.encodeBytes(authBytes))
            .toString();
    }

    //============================================================
    // Public methods
    //============================================================
    public void postResponse(SOAPMessage m) {
        // Nothing needs to be done here.
    }

    public void preRequest(SOAPMessage m) {
        Map mimeHeaders = m.getMimeHeaders();
        // Map.put replaces any Authorization value already set on the message.
        mimeHeaders.put(AUTH_HEADER, _authString);
    }
}
