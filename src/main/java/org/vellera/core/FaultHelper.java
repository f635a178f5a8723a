/*
 * Builds server-coded SOAP faults and writes them to a servlet response as text/xml with HTTP
 * status 500. The string-based sendFault overloads build the fault through createFault and hand it
 * to the SOAPFault overload, which does the writing. Any failure while writing is rethrown as a
 * ServletException carrying the fault string.
 */
package org.vellera.core;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class FaultHelper
{
   public static void sendFault(String faultString, HttpServletResponse res)
     throws ServletException
   {
      sendFault(faultString, null, res);
   }
   
   public static void sendFault(String faultString, Throwable error, HttpServletResponse res)
     throws ServletException
   {
      SOAPFault fault = createFault(faultString, error);
      res.setContentType("text/xml");
      sendFault(fault, res);
   }

   public static void sendFault(SOAPFault fault, HttpServletResponse res)
     throws ServletException
   {
      try
      {
         res.setContentType(HTTPConstants.TEXT_XML);
         // Status 500 is set before the body is written, because it can no longer change once the
         // response is committed.
         res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         fault.writeTo(res.getOutputStream());
      }
      catch(Exception e)
      {
         throw new ServletException(fault.getFaultString());
      }
   }
   
   public static SOAPFault createFault(String faultString)
   {
      return createFault(faultString, null);
   }
   
   public static SOAPFault createFault(String faultString, Throwable error)
   {
      SOAPFault fault = new SOAPFault(
        SOAPFault.FAULT_CODE_SERVER, faultString, null);
      // A null error produces a fault with no detail entry.
      if(error != null) fault.addDetail(error);
      return fault;
   }
}
