/*
 * Builds a SOAP request from a servlet request by copying its context path, host, parameters,
 * scheme, URI, port and principal once at construction. The servlet request itself is kept for
 * anything else.
 */
package org.vellera.service.http;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.vellera.core.SOAPMessage;
import org.vellera.service.DefaultSOAPRequest;

public class HttpServletSOAPRequest extends DefaultSOAPRequest {
	private HttpServletRequest _httpServletRequest;
	
	public HttpServletSOAPRequest(HttpServletRequest request, SOAPMessage message) {
		super(message);
		
		setContextPath(request.getContextPath());
		setHostName(request.getServerName());
		// The parameter map is copied into a new HashMap, so later changes to this copy do not
		// touch the servlet's map.
		setRequestParameters(new HashMap(request.getParameterMap()));
		setRequestScheme(request.getScheme());
		setRequestURI(request.getRequestURI());
		setServerPort(request.getServerPort());
		setUserPrincipal(request.getUserPrincipal());
		
		setHttpServletRequest(request);
	}

	public HttpServletRequest getHttpServletRequest() {
		return _httpServletRequest;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this._httpServletRequest = httpServletRequest;
	}
}
