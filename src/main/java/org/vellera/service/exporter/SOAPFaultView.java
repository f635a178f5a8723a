package org.vellera.service.exporter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.vellera.core.FaultHelper;
import org.vellera.core.HTTPConstants;
import org.vellera.core.SOAPFault;
import org.springframework.web.servlet.View;

/**
 * Renders a SOAP fault as the answer to the request that the handler failed on.
 */
public class SOAPFaultView implements View {
    private SOAPFault _fault;

    /**
     * The handler is the one that failed; only the fault is rendered.
     */
    public SOAPFaultView(Object handler, SOAPFault fault) {
        _fault = fault;
    }

    public String getContentType() {
        return HTTPConstants.TEXT_XML;
    }

    public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        FaultHelper.sendFault(_fault, response);
    }
}
