package org.vellera.core.xml;

import org.apache.xmlbeans.XmlObject;

public class XPathUtil
{
   /**
    * Selects the nodes that <code>path</code> names, relative to <code>obj</code>; "*" selects
    * its child elements.
    */
   public static XmlObject[] selectPath(XmlObject obj, String path)
   {
      return obj.selectPath(path);
   }
}
