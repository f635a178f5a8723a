/*
 * Unchecked exception that carries a SOAPFault. Each constructor except the no-argument one takes
 * or builds a fault, and faults built from a message or a cause get the Server fault code.
 */
package org.vellera.core;

public class SOAPFaultException
  extends RuntimeException
{
   private SOAPFault _fault;
   
   /**
    * The fault stays null until setFault is called.
    */
   public SOAPFaultException()
   {
   }

   public SOAPFaultException(SOAPFault fault)
   {
      super(fault.getFaultString());
      _fault = fault;
   }
   
   public SOAPFaultException(Throwable cause)
   {
      super(cause);
      // The fault string is the cause's message, which may be null.
      _fault = new SOAPFault(SOAPFault.FAULT_CODE_SERVER, cause.getMessage(), null);
      _fault.addDetail(cause);
   }

   public SOAPFaultException(String msg)
   {
      super(msg);
      _fault = new SOAPFault(SOAPFault.FAULT_CODE_SERVER, msg, null);
   }

   public SOAPFaultException(String msg, Throwable cause)
   {
      super(msg, cause);
      _fault = new SOAPFault(SOAPFault.FAULT_CODE_SERVER, msg, null);
      _fault.addDetail(cause);
   }
   
   public SOAPFault getFault()
   {
      return _fault;
   }
   
   public void setFault(SOAPFault fault)
   {
      _fault = fault;
   }
}
