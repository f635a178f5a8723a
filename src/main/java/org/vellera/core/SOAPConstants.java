/*
 * Names used to build and read SOAP 1.1 envelopes and faults: the envelope namespace with its soap
 * prefix, element local names, and the standard Server and Client fault codes as qualified names.
 * A separate namespace and two element names, Exception and StackTraceElement, are also defined.
 */
package org.vellera.core;

import javax.xml.namespace.QName;

public interface SOAPConstants
{
   public static final String NS_URI_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
   public static final String NS_PREFIX_SOAP_ENV = "soap";
   public static final String SOAP_ENVELOPE = "Envelope";
   public static final String SOAP_BODY = "Body";
   public static final String SOAP_HEADER = "Header";
   public static final String SOAP_FAULT = "Fault";
   /**
    * The fault child element names are lowercase, as SOAP 1.1 defines them.
    */
   public static final String SOAP_FAULTCODE = "faultcode";
   public static final String SOAP_FAULTACTOR = "faultactor";
   public static final String SOAP_FAULTSTRING = "faultstring";
   public static final String SOAP_FAULTDETAIL = "detail";
   public static final QName FAULT_CODE_SERVER =
      new QName(NS_URI_SOAP_ENV, "Server");
   public static final QName FAULT_CODE_CLIENT =
      new QName(NS_URI_SOAP_ENV, "Client");
   public static final String NS_EXCEPTION =
      "http://vellera.sf.net/1.0/exception";
   public static final String EXCEPTION_ELEMENT = "Exception";
   public static final String STACK_TRACE_ELEMENT = "StackTraceElement";
}
