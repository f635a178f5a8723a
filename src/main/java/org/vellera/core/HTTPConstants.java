/*
 * Shared strings for HTTP header names, MIME types and MIME parameter names; type and start are
 * parameters used with multipart/related.
 */
package org.vellera.core;

public interface HTTPConstants
{
   public static final String CONTENT_TYPE = "content-type";
   public static final String CONTENT_ID = "content-id";
   public static final String TEXT_XML = "text/xml";
   public static final String TEXT_HTML = "text/html";
   public static final String MULTIPART_RELATED = "multipart/related";
   public static final String MULTIPART_MIXED = "multipart/mixed";
   public static final String MIME_PARAM_TYPE = "type";
   public static final String MIME_PARAM_START = "start";
}
