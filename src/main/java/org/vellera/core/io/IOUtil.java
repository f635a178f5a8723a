package org.vellera.core.io;

import java.io.IOException;
import java.io.InputStream;

public class IOUtil
{
   /**
    * Reads the stream to its end; the stream is left open.
    */
   public static byte[] toBytes(InputStream in)
     throws IOException
   {
      return in.readAllBytes();
   }
}
