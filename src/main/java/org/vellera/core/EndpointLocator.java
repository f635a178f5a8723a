/*
 * Contract for finding an Endpoint, reporting failure as a LocatorException.
 */
package org.vellera.core;

public interface EndpointLocator
{
   Endpoint locate() throws LocatorException;
}
