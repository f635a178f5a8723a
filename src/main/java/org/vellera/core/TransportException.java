package org.vellera.core;

/**
 * Checked exception thrown when a transport cannot deliver a request or read its reply.
 */
public class TransportException
  extends Exception
{
   public TransportException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
