package org.vellera.client.proxy;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.xmlbeans.XmlObject;
import org.vellera.client.FaultResolver;
import org.vellera.client.SOAPInterceptor;
import org.vellera.client.Stub;
import org.vellera.client.support.SimpleFaultResolver;
import org.vellera.client.transport.HttpTransport;
import org.vellera.core.EndpointLocator;
import org.vellera.core.SOAPFault;
import org.vellera.core.SOAPMessage;
import org.vellera.core.SOAPTransport;
import org.xmlsoap.soap.envelope.FaultDocument;

/**
 * The innermost advice of a client proxy: it turns a call of a service interface method into a
 * SOAP request, sends it with its transport to the endpoint that its locator finds, and turns
 * the reply into the method's return value, or a fault into the exception that is thrown.
 */
public class ServiceInterceptor implements MethodInterceptor {
    private Class _serviceInterface;
    private EndpointLocator _endpointLocator;
    private SOAPTransport _transport = new HttpTransport();
    private FaultResolver _faultResolver = new SimpleFaultResolver();
    private List _soapInterceptors = Collections.EMPTY_LIST;

    public void afterPropertiesSet() throws Exception {
        if (_serviceInterface == null) {
            throw new IllegalArgumentException("Property 'serviceInterface' is required");
        }
        if (_endpointLocator == null) {
            throw new IllegalArgumentException("Property 'endpointLocator' is required");
        }
    }

    /**
     * The XmlObject argument becomes the request's body, and each DataHandler argument an
     * attachment, in order. The reply's body is returned for an XmlObject return type, its first
     * attachment for a DataHandler, and null otherwise.
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        Object[] args = invocation.getArguments();
        if (Stub.class.equals(method.getDeclaringClass())) {
            _transport.setTimeout(((Long)args[0]).longValue());
            return null;
        }

        SOAPMessage request = new SOAPMessage();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof XmlObject) {
                request.setBodyElement((XmlObject)args[i]);
            } else if (args[i] instanceof DataHandler) {
                request.addAttachment((DataHandler)args[i]);
            }
        }
        for (Iterator iter = _soapInterceptors.iterator(); iter.hasNext();) {
            ((SOAPInterceptor)iter.next()).preRequest(request);
        }
        SOAPMessage response = _transport.send(request, _endpointLocator);
        for (Iterator iter = _soapInterceptors.iterator(); iter.hasNext();) {
            ((SOAPInterceptor)iter.next()).postResponse(response);
        }

        if (response.isFault()) {
            FaultDocument fault = (FaultDocument)response.getBodyElement(FaultDocument.class);
            throw _faultResolver.resolveFault(new SOAPFault(fault.getFault()));
        }
        Class returnType = method.getReturnType();
        if (XmlObject.class.isAssignableFrom(returnType)) {
            return response.getBodyElement(returnType);
        }
        if (DataHandler.class.isAssignableFrom(returnType) && response.getAttachmentCount() > 0) {
            return response.getAttachmentAt(0);
        }
        return null;
    }

    public Class getServiceInterface() {
        return _serviceInterface;
    }

    public void setServiceInterface(Class serviceInterface) {
        _serviceInterface = serviceInterface;
    }

    public void setEndpointLocator(EndpointLocator endpointLocator) {
        _endpointLocator = endpointLocator;
    }

    public void setTransport(SOAPTransport transport) {
        _transport = transport;
    }

    public void setFaultResolver(FaultResolver faultResolver) {
        _faultResolver = faultResolver;
    }

    /**
     * Sets the list of SOAPInterceptors that see each request and reply, in list order.
     */
    public void setSoapInterceptors(List soapInterceptors) {
        _soapInterceptors = soapInterceptors;
    }
}
