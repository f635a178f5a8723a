/*
 * Runs a request through an ordered list of ServiceFilter objects and then through the target
 * SOAPService. Each doFilter call removes the next filter and hands it this chain. A filter
 * continues the chain by calling doFilter again, and once the list is empty the target runs. The
 * filter list and the status are consumed as the request passes, so each chain serves one request,
 * which is how SOAPServiceExporter builds it.
 */
package org.vellera.service.exporter;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vellera.core.SOAPConstants;
import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.SOAPService;
import org.vellera.service.ServiceFilter;
import org.vellera.service.ServiceFilterChain;

public class SOAPServiceChain implements SOAPService, ServiceFilterChain, SOAPConstants {
    private final static Log LOG = LogFactory.getLog(SOAPServiceChain.class);
    
    private SOAPService _targetService;
    private ArrayList _filters = new ArrayList();
    /**
     * Stays 0 while no filter has failed. It holds the value a filter passed to setStatus, or -1
     * when a filter returns false without setting one.
     */
    private int _status = 0;
    
    public SOAPServiceChain (SOAPService targetService) {
        _targetService = targetService;
    }
    
    public void addFilter(ServiceFilter filter) {
        _filters.add(filter);
    }
    
    public boolean doFilter(SOAPRequest request, SOAPResponse response) throws Exception {
        if(_filters.isEmpty()) {            
            _targetService.service(request, response);
            return true;
        } else {
            // Removing rather than indexing is what advances the chain. With filters A then B, A's
            // call back into doFilter removes B, and B's call runs the target.
            ServiceFilter filter = (ServiceFilter)_filters.remove(0);
            boolean success = filter.doFilter( request, response, this);
            if(!success) {
                // a filter that failed without setting a status marks the chain as failed
                if (_status == 0) {
                    _status = -1;
                }
            }
            return success;
        }
    }
    
    public void service(SOAPRequest request, SOAPResponse response) throws Exception {
        doFilter(request, response);
    }
    
    /**
     * Clears the remaining filters so that no later filter runs; a filter that still calls
     * doFilter afterwards reaches the target directly.
     */
    public void setStatus(int status) {
        _status = status;
        _filters.clear();
    }
    
    public int getStatus() {
        return _status;
    }
}
