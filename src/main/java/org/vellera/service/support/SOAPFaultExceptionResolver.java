/*
 * Plugs into Spring MVC as a HandlerExceptionResolver. Each exception from a handler is converted
 * into a SOAPFault by a replaceable ExceptionResolver, which is DefaultExceptionResolver unless
 * set otherwise. The fault is rendered through a SOAPFaultView together with the handler.
 */
package org.vellera.service.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vellera.core.SOAPFault;
import org.vellera.service.ExceptionResolver;
import org.vellera.service.exporter.SOAPFaultView;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class SOAPFaultExceptionResolver implements HandlerExceptionResolver {
    private final static Log LOG = LogFactory.getLog(SOAPFaultExceptionResolver.class);
    
    private ExceptionResolver _exceptionResolver;

    public SOAPFaultExceptionResolver() {
        _exceptionResolver = new DefaultExceptionResolver();
    }
    
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse res, Object handler, Exception ex) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Caught Exception, handler="+handler, ex);
        }        
        SOAPFault fault = _exceptionResolver.resolveException(ex);
        // Because a ModelAndView is always returned, Spring treats every exception as resolved
        // here and shows the fault view.
        return new ModelAndView(new SOAPFaultView(handler, fault));        
    }

    public void setExceptionResolver(ExceptionResolver exceptionResolver) {
        this._exceptionResolver = exceptionResolver;
    }
}
