/*
 * Serves each request by building a new SOAPServiceChain around the SOAP service, adding the
 * configured filters in list order and running it. It returns the chain's status, which is 0 when
 * no filter failed.
 */
package org.vellera.service.exporter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.SOAPService;
import org.vellera.service.ServiceFilter;

public class SOAPServiceExporter extends AbstractServiceExporter {   
    protected List _filters = Collections.EMPTY_LIST;
    
    public List getFilters() {
        return _filters;
    }

    public void setFilters(List filters) {
        _filters = filters;
    }

    /**
     * Subclasses override this to adapt other objects; here the exported object must itself be a
     * SOAPService or the cast fails.
     */
    protected SOAPService getSOAPService() {        
        return (SOAPService) getService();
    }

    public int handleRequest(SOAPRequest req, SOAPResponse res) throws Exception {
        SOAPServiceChain chain = new SOAPServiceChain(getSOAPService());
        Iterator iter = _filters.iterator();
        while (iter.hasNext()) {
            ServiceFilter filter = (ServiceFilter)iter.next(); 
            chain.addFilter(filter);
        }
        chain.doFilter(req, res);
                
        return chain.getStatus();
    }    
}
