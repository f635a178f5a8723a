package org.vellera.core.io;

/**
 * Standard Base64, as HTTP Basic credentials use it.
 */
public class Base64
{
   public static String encodeBytes(byte[] data)
   {
      return java.util.Base64.getEncoder().encodeToString(data);
   }

   public static byte[] decode(String data)
   {
      return java.util.Base64.getDecoder().decode(data);
   }
}
