package org.vellera.service.exporter;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.vellera.core.HTTPConstants;
import org.vellera.core.SOAPMessage;
import org.vellera.service.DefaultSOAPResponse;
import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.http.HttpServletSOAPRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Spring MVC handler that exports a bean as a SOAP service under DispatcherServlet. Exceptions
 * propagate, so that DispatcherServlet hands them to its HandlerExceptionResolver, such as
 * SOAPFaultExceptionResolver.
 */
public abstract class AbstractServiceExporter implements Controller {
    private Object _service;

    public Object getService() {
        return _service;
    }

    public void setService(Object service) {
        _service = service;
    }

    /**
     * Answers the request into the response message and returns the status: 0 when the response
     * message is the answer, otherwise an HTTP status such as 401, or -1 for a failure without one.
     */
    public abstract int handleRequest(SOAPRequest req, SOAPResponse res) throws Exception;

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // SOAPMessage looks MIME headers up by lower-case name.
        Map mimeHeaders = new HashMap();
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            mimeHeaders.put(name.toLowerCase(), request.getHeader(name));
        }
        SOAPMessage requestMessage = new SOAPMessage(request.getInputStream(), mimeHeaders);
        SOAPMessage responseMessage = new SOAPMessage();
        int status = handleRequest(new HttpServletSOAPRequest(request, requestMessage),
                new DefaultSOAPResponse(responseMessage));
        if (status != 0) {
            response.setStatus(status < 0 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : status);
            return null;
        }

        // writeTo sets the content type, with its multipart boundary, only as it writes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        responseMessage.writeTo(out);
        response.setStatus(responseMessage.isFault()
                ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK);
        response.setContentType(responseMessage.getMimeHeader(HTTPConstants.CONTENT_TYPE));
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
        return null;
    }
}
