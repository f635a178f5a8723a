package org.vellera.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.XmlCursor;
import org.xmlsoap.soap.envelope.Fault;
import org.xmlsoap.soap.envelope.FaultDocument;

/**
 * A SOAP 1.1 fault: code, string, actor and, in its detail, an Exception element with the class
 * name, message and stack frames of the throwable that caused it, so that a client can rebuild
 * that exception.
 */
public class SOAPFault
    implements Serializable, SOAPConstants
{
    private static final QName EXCEPTION_QNAME = new QName(NS_EXCEPTION, EXCEPTION_ELEMENT);
    private static final QName STACK_TRACE_QNAME = new QName(NS_EXCEPTION, STACK_TRACE_ELEMENT);
    private static final QName CLASS_ATTRIBUTE = new QName("class");
    private static final QName MESSAGE_QNAME = new QName(NS_EXCEPTION, "message");

    private QName   _faultCode;
    private String  _faultString;
    private String  _faultActor;
    /**
     * Null when the detail names no exception.
     */
    private String  _exceptionClass;
    private String  _exceptionMessage;
    /**
     * One String per stack frame of the detail's exception.
     */
    private List    _stackTrace      = new ArrayList();

    public SOAPFault()
    {
    }

    public SOAPFault(QName faultCode, String faultString, String faultActor)
    {
        _faultCode = faultCode;
        _faultString = faultString;
        _faultActor = faultActor;
    }

    /**
     * Reads a fault back, such as the body of a received message whose isFault() is true.
     */
    public SOAPFault(Fault fault)
    {
        this(fault.getFaultcode(), fault.getFaultstring(), fault.getFaultactor());
        if (fault.getDetail() == null)
            return;

        XmlCursor cursor = fault.getDetail().newCursor();
        try
        {
            if (cursor.toChild(EXCEPTION_QNAME))
            {
                _exceptionClass = cursor.getAttributeText(CLASS_ATTRIBUTE);
                if (cursor.toChild(MESSAGE_QNAME))
                    _exceptionMessage = cursor.getTextValue();
            }
        }
        finally
        {
            cursor.dispose();
        }
    }

    public QName getFaultCode()
    {
        return _faultCode;
    }

    public void setFaultCode(QName faultCode)
    {
        _faultCode = faultCode;
    }

    public String getFaultString()
    {
        return _faultString;
    }

    public void setFaultString(String faultString)
    {
        _faultString = faultString;
    }

    /**
     * Records <code>error</code> as the exception of this fault's detail, replacing any earlier
     * one.
     */
    public void addDetail(Throwable error)
    {
        _exceptionClass = error.getClass().getName();
        _exceptionMessage = error.getMessage();
        _stackTrace.clear();
        StackTraceElement[] frames = error.getStackTrace();
        for (int i = 0; i < frames.length; ++i)
            _stackTrace.add(frames[i].toString());
    }

    /**
     * Returns the exception that the detail names, rebuilt with its class and message, or null
     * when the detail names none or that class has no public constructor taking the message.
     */
    public Exception toException()
    {
        if (_exceptionClass == null)
            return null;

        try
        {
            Class exceptionClass = Class.forName(_exceptionClass, false, getClass().getClassLoader())
                .asSubclass(Exception.class);
            return (Exception)exceptionClass.getConstructor(new Class[] {String.class})
                .newInstance(new Object[] {_exceptionMessage});
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public FaultDocument toFaultDocument()
        throws SOAPException
    {
        if (_faultCode == null)
            throw new SOAPException("A SOAP fault needs a fault code");

        FaultDocument doc = FaultDocument.Factory.newInstance();
        Fault fault = doc.addNewFault();
        fault.setFaultcode(_faultCode);
        fault.setFaultstring(StringUtils.defaultString(_faultString));
        if (_faultActor != null)
            fault.setFaultactor(_faultActor);

        if (_exceptionClass != null)
        {
            XmlCursor cursor = fault.addNewDetail().newCursor();
            try
            {
                cursor.toEndToken();
                cursor.beginElement(EXCEPTION_QNAME);
                cursor.insertAttributeWithValue(CLASS_ATTRIBUTE, _exceptionClass);
                // The message is an element, so that its line breaks are kept.
                if (_exceptionMessage != null)
                    cursor.insertElementWithText(MESSAGE_QNAME, _exceptionMessage);
                for (Iterator iter = _stackTrace.iterator(); iter.hasNext();)
                    cursor.insertElementWithText(STACK_TRACE_QNAME, (String)iter.next());
            }
            finally
            {
                cursor.dispose();
            }
        }
        return doc;
    }

    /**
     * Writes a whole SOAP envelope whose Body holds this fault.
     */
    public void writeTo(OutputStream out)
        throws SOAPException, IOException
    {
        SOAPMessage message = new SOAPMessage();
        message.setBodyElement(toFaultDocument());
        message.writeTo(out);
    }
}
