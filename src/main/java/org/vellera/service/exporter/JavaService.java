/*
 * Adapts a plain Java object to SOAPService by reflection. service picks a public method of the
 * object whose first parameter is an XmlObject type the request body can be parsed into; if the
 * request carries attachments, each remaining parameter must be a DataHandler, one per attachment.
 * The body and attachments become the call's arguments. A returned XmlObject is written into the
 * response body and a returned DataHandler is added as an attachment. Failures before the call are
 * raised as SOAPFaultException with a Server fault, while exceptions thrown by the service method
 * itself are rethrown unwrapped.
 */
package org.vellera.service.exporter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.activation.DataHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.vellera.core.SOAPException;
import org.vellera.core.SOAPFault;
import org.vellera.core.SOAPFaultException;
import org.vellera.core.SOAPMessage;
import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.SOAPService;

public class JavaService implements SOAPService {
    private final static Log LOG = LogFactory.getLog(JavaService.class);
    
    private Object _instance;
    
    public JavaService (Object instance) {
        _instance = instance;
    }
    
    public void service(SOAPRequest req, SOAPResponse res) throws Exception {
        SOAPMessage request = req.getRequestMessage();
        SOAPMessage response = res.getResponseMessage();

        // The lookup runs on every request, because the chosen method depends on the body type and
        // the attachment count of that request.
        Method method = findServiceMethod(getJavaClass(), request);
        if (method == null) {
            throw new SOAPFaultException(createFault("Unable to find service method: service="+_instance, null));
        }
        
        // Process the method based on the arguments
        Class[] paramTypes = method.getParameterTypes();
        if (paramTypes.length == 0) {
            throw new SOAPFaultException(createFault("Invalid service method: no arguments defined", null));
        }
        
        // From here on out you need to use [arg] and not [0]. You have been warned.
        Class beanType = paramTypes[0];
        // There is one slot per parameter, and slots that the body and attachments do not fill
        // stay null.
        Object[] args = new Object[paramTypes.length];

        // Try to extract the SOAP body
        int arg = 0;
        // A DataHandler first parameter takes no body, so arg stays 0 and attachments fill the
        // slots from index 0.
        if (!DataHandler.class.isAssignableFrom(beanType)) {
            try {
                args[arg++] = request.getBodyElement(beanType);
            } catch (Throwable t) {
                throw new SOAPFaultException(createFault("Caught exception while unmarshalling payload", t));                
            }
        }
        
        // Check if no payload and no attachments
        int attachCount = request.getAttachmentCount();
        // arg is 0 here only when no body was extracted.
        if (arg == 0 && attachCount == 0) {
            throw new SOAPFaultException(createFault("Both the SOAP body and attachment list are empty", null));
        }
        
        // Process the DataHandler array
        if (attachCount > 0) {        
            for (int i=0; i<attachCount; i++) {
                // Check to see if our method will accept it
                if (i+1 < args.length) {           
                    try {
                        args[arg++] = request.getAttachmentAt(i);
                    } catch (IOException e) {
                        throw new SOAPFaultException(createFault("Error getting attachment from request!", e));
                    }
                } else if (LOG.isWarnEnabled()) { 
                    LOG.warn("Extra attachment found");
                }
            }
        }
        
        Object rv = null;
        try {
            // The method is invoked on _instance, which JavaServiceExporter may have replaced with
            // an AOP proxy.
            rv = method.invoke(_instance, args);
        } catch (InvocationTargetException e) {
            // Unwraps the service method's own exception so that callers see it as it was thrown;
            // a cause that is an Error leaves the InvocationTargetException itself.
            if (e.getTargetException() instanceof Exception) {
                throw (Exception) e.getTargetException();
            } else {
                throw e;                
            }
        }

        // A null return, including the result of a void method, leaves the response untouched.
        if (rv != null) {                
            if (rv instanceof DataHandler) {
                response.addAttachment((DataHandler)rv);
            } else if (rv instanceof XmlObject) {
                response.setBodyElement((XmlObject)rv);
            } else {
                throw new SOAPFaultException("Error parsing return document: type is not XmlObject");
            }
        }
    }
    
    Class getJavaClass() {
        return _instance.getClass();
    }
    
    Object getInstance() {
        return _instance;
    }
    
    /**
     * Every fault built here carries the Server fault code; the cause, when one is given, is added
     * as detail.
     */
    private static SOAPFault createFault(String faultString, Throwable t) {
        SOAPFault fault = new SOAPFault(SOAPFault.FAULT_CODE_SERVER, faultString, null);
        if (t != null) {
            fault.addDetail(t);            
        }
        return fault;
    }    
    
    /**
     * Returns the first public method that fits the message, taken in the order getMethods yields,
     * which carries no guaranteed order, or null if none fits. A missing body throws SOAPException
     * instead of returning null.
     */
    static Method findServiceMethod(Class javaClass, SOAPMessage message) throws SOAPException {
        int numAttachments = message.getAttachmentCount();

        // Get all the method possibilities
        Method[] methods = javaClass.getMethods();
        for (int i=0; i<methods.length; i++) {
            Method m = methods[i];
            Class[] params = m.getParameterTypes();
            if (params.length == 0) {
                continue;
            }
            Class xmlBeanType = params[0];
            if (!XmlObject.class.isAssignableFrom(xmlBeanType)) {
                continue;
            }
            // Try and instantiate the XmlBean template class. This block of code checks if the body matches
            // the service method signature.
            try {
                // This untyped read only checks that a payload exists; its result is overwritten
                // on the next line.
                XmlObject xmlbean = message.getBodyElement();
                if (xmlbean == null) {
                    throw new SOAPException("Missing payload in request");
                }
                // An XmlException here means the body does not parse as this parameter type, so
                // the next method is tried.
                xmlbean = message.getBodyElement(xmlBeanType);
            } catch (XmlException e) {
                continue;
            }
            
            boolean match = true;            
            // With attachments, every parameter after the body must be a DataHandler,
            // one per attachment
            if (numAttachments> 0) {
                if (params.length != numAttachments + 1) {
                    match = false;
                } else {
                    for (int j=1; j<params.length; j++) {
                        Class c = params[j];
                        if (!DataHandler.class.isAssignableFrom(c)) {
                            match = false;
                            break;
                        }
                    }
                }
            } 
            
            if (match) {
                // Found method!          
                return m;
            }
        } 
        
        // No method found!
        return null;
    }    
}
