/*
 * Checked exception declared by the definition and endpoint locators; its constructors mirror
 * those of Exception.
 */
package org.vellera.core;

public class LocatorException
  extends Exception
{
   public LocatorException()
   {
   }

   public LocatorException(String msg)
   {
      super(msg);
   }

   public LocatorException(Throwable cause)
   {
      super(cause);
   }

   public LocatorException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
