/*
 * Contract for producing a WSDL Definition, which may fail with locator, WSDL or I/O errors.
 */
package org.vellera.core;

import java.io.IOException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

public interface DefinitionLocator
{
   Definition locate() throws LocatorException, WSDLException, IOException;
}
