/*
 * Checked SOAP exception; the protected no-argument constructor limits message-less instances to
 * subclasses and this package.
 */
package org.vellera.core;

public class SOAPException
  extends Exception
{
   protected SOAPException()
   {
   }

   public SOAPException(String msg)
   {
      super(msg);
   }

   public SOAPException(Throwable cause)
   {
      super(cause);
   }

   public SOAPException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
