/*
 * An address that renders itself as a URL, which may be malformed.
 */
package org.vellera.core;

import java.net.MalformedURLException;
import java.net.URL;

public interface Endpoint
{
   URL toURL() throws MalformedURLException;
}
