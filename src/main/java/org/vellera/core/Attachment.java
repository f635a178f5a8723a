/*
 * Holds a named, typed block of bytes as a serializable value and converts it to and from a
 * javax.activation DataSource. This lets attachments be serialized and still be passed to
 * activation-based APIs.
 */
package org.vellera.core;

import java.io.IOException;
import java.io.Serializable;

import javax.activation.DataSource;

import org.vellera.core.io.IOUtil;
import org.vellera.core.io.StreamDataSource;

public class Attachment
    implements Serializable
{
   private String _contentType;
   private byte[] _data;
   private String _name;
   
   public Attachment(String name, String contentType, byte[] data)
   {
      _contentType = contentType;
      _name = name;
      // The array is stored as given, not copied, so the caller and getData share the same bytes.
      _data = data;
   }
   
   public Attachment(DataSource ds)
     throws IOException
   {
      _contentType = ds.getContentType();
      _name = ds.getName();
      _data = IOUtil.toBytes(ds.getInputStream());
   }
   
   public String getContentType()
   {
      return _contentType;
   }
   
   public byte[] getData()
   {
      return _data;
   }
   
   public String getName()
   {
      return _name;
   }
   
   public DataSource toDataSource()
     throws IOException
   {
      return new StreamDataSource(_name, _data, _contentType);
   }
}
