package org.vellera.core;

import org.apache.xmlbeans.XmlException;

/**
 * Sends a request message to the endpoint that a locator names and returns the reply.
 */
public interface SOAPTransport
{
   int getRetryCount();

   void setRetryCount(int retryCount);

   long getTimeout();

   void setTimeout(long timeout);

   boolean getRetryOnTimeout();

   void setRetryOnTimeout(boolean retryOnTimeout);

   SOAPMessage send(SOAPMessage request, EndpointLocator locator)
     throws TransportException, XmlException;

   /**
    * Fills and returns <code>response</code>.
    */
   SOAPMessage send(SOAPMessage request, SOAPMessage response, EndpointLocator locator)
     throws TransportException, XmlException;
}
