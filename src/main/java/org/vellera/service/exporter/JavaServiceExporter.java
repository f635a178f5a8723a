/*
 * Exports a plain Java object through JavaService. When an interceptor list is configured, it
 * first wraps the object in a Spring AOP proxy built from that list, so every reflected service
 * call passes through that advice.
 */
package org.vellera.service.exporter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.aopalliance.aop.Advice;
import org.vellera.service.SOAPService;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactory;

public class JavaServiceExporter extends SOAPServiceExporter {
    private List _aopInterceptors = Collections.EMPTY_LIST;
    
    public List getAopInterceptors() {
        return _aopInterceptors;
    }

    public void setAopInterceptors(List aopInterceptors) {
        _aopInterceptors = aopInterceptors;
    }

    protected SOAPService getSOAPService() {        
        JavaService service = new JavaService(getService());
        
        // With an empty list the object is used directly. Otherwise a JavaService is built first
        // only to obtain the target, and the method lookup then runs on the proxy's class.
        if (!_aopInterceptors.isEmpty()) {
            Object target = service.getInstance();
            ProxyFactory factory = new ProxyFactory();
            factory.setTarget(target);
            Iterator iter = _aopInterceptors.iterator();
            while (iter.hasNext()) {
                Object interceptor = iter.next(); 
                // An element may be added both as Advice and as Advisor, and one that is neither
                // is skipped without notice.
                if (interceptor instanceof Advice) {
                    factory.addAdvice((Advice)interceptor);
                } 
                if (interceptor instanceof Advisor) {
                    factory.addAdvisor((Advisor)interceptor);
                }
            }
            service = new JavaService(factory.getProxy());
        }

        return service;
    }
}
