package org.vellera.client.proxy;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.aopalliance.aop.Advice;
import org.vellera.client.Stub;
import org.vellera.core.EndpointLocator;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring <code>FactoryBean</code> that creates a service interface
 * proxy instance.
 */
public class ServiceProxyFactoryBean
        extends ServiceInterceptor
        implements FactoryBean, InitializingBean {
    private List _aopInterceptors = Collections.EMPTY_LIST;
    private Stub _serviceProxy;
    private long _timeout;

    //============================================================
    // Methods from
    //     org.springframework.beans.factory.InitializingBean
    //============================================================

    public void afterPropertiesSet() throws Exception {
        // The inherited setup runs before the proxy is built, because this object itself becomes
        // the proxy's innermost advice.
        super.afterPropertiesSet();
        _serviceProxy = createProxy(
                getServiceInterface(), this, _aopInterceptors, _timeout);
    }

    //============================================================
    // Methods from
    //     org.springframework.beans.factory.FactoryBean
    //============================================================

    public Object getObject() throws Exception {
        return _serviceProxy;
    }

    public Class getObjectType() {
        // Before afterPropertiesSet has run no proxy exists, so the declared service interface is
        // reported; afterwards the concrete proxy class is reported.
        return (_serviceProxy == null)
                ? getServiceInterface(): _serviceProxy.getClass();
    }

    public boolean isSingleton() {
        // One proxy is built in afterPropertiesSet and the same instance is returned on every
        // getObject call.
        return true;
    }

    //============================================================
    // Public methods
    //============================================================

    /**
     * Return the list of <code>aopalliance.aop.Advice</code>
     * or <code>org.springframework.aop.Advisor</code> instances
     * that should be applied. Default is an empty list.
     */
    public List getAopInterceptors() {
        return _aopInterceptors;
    }

    /**
     * Set a list of <code>aopalliance.aop.Advice</code> or
     * <code>org.springframework.aop.Advisor</code> instances
     * that should be applied to all service invocations
     * (post- and preconditions).
     */
    public void setAopInterceptors(List interceptors) {
        // The list is read once, when the proxy is built, so changing it afterwards has no effect
        // on that proxy. A null list makes proxy creation fail with a NullPointerException.
        _aopInterceptors = interceptors;
    }

    /**
     * Gets the timeout for method invocations at the
     * proxy. See {@link Stub#setTimeout}.
     */
    public long getTimeout() {
        return _timeout;
    }

    /**
     * Sets the timeout for method invocation at the
     * proxy. See {@link Stub#setTimeout}.
     */
    public void setTimeout(long timeout) {
        _timeout = timeout;
    }

    /**
     * Creates a service proxy instance with the specified
     * service interface that is capable of locating its
     * target endpoint using the specified locator object.
     */
    public static Stub getClientProxy(
            Class serviceInterface, EndpointLocator locator) {
        ServiceInterceptor interceptor = new ServiceInterceptor();
        interceptor.setEndpointLocator(locator);
        interceptor.setServiceInterface(serviceInterface);
        // No extra advice is applied, and the timeout is 0.
        return createProxy(
                serviceInterface, interceptor, Collections.EMPTY_LIST, 0);
    }

    //============================================================
    // Private methods
    //============================================================

    private static Stub createProxy(Class serviceInterface,
            ServiceInterceptor serviceInterceptor,
            List interceptors, long timeout) {
        ProxyFactory factory = new ProxyFactory();
        // Stub is added so the cast and the setTimeout call below succeed on the proxy.
        factory.addInterface(Stub.class);
        factory.addInterface(serviceInterface);
        // Spring applies advice in the order it is added. Listed interceptors therefore wrap the
        // service call, and the service interceptor, added last, runs innermost.
        for (Iterator iter = interceptors.iterator(); iter.hasNext();) {
            Object interceptor = iter.next();
            // An element that is both Advice and Advisor is added twice. An element of neither
            // type is skipped.
            if (interceptor instanceof Advice) {
                factory.addAdvice((Advice)interceptor);
            }
            if (interceptor instanceof Advisor) {
                factory.addAdvisor((Advisor)interceptor);
            }
        }
        factory.addAdvice(serviceInterceptor);
        Stub stub = (Stub)factory.getProxy();
        // This call goes through the proxy, so it passes the same advice chain as service calls.
        stub.setTimeout(timeout);
        return stub;
    }
}
