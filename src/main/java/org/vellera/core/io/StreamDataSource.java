package org.vellera.core.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource over bytes held in memory, so its content can be read any number of times,
 * even when it came from a stream that can be read only once.
 */
public class StreamDataSource
  implements DataSource
{
   private String _name;
   private byte[] _data;
   private String _contentType;

   public StreamDataSource(String name, byte[] data, String contentType)
   {
      _name = name;
      _data = data;
      _contentType = contentType;
   }

   public StreamDataSource(String name, InputStream in, String contentType)
     throws IOException
   {
      this(name, IOUtil.toBytes(in), contentType);
   }

   public String getContentType()
   {
      return _contentType;
   }

   public InputStream getInputStream()
   {
      return new ByteArrayInputStream(_data);
   }

   public String getName()
   {
      return _name;
   }

   public OutputStream getOutputStream()
     throws IOException
   {
      throw new IOException("StreamDataSource is read only: " + _name);
   }
}
