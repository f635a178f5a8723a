package org.vellera.client.support;

import java.io.IOException;
import java.io.InputStream;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.vellera.core.DefinitionLocator;
import org.vellera.core.LocatorException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

/**
 * Definition locator that locates WSDL definitions referred to as
 * <code>Resource</code> objects in the Spring context.
 */
public class ResourceDefinitionLocator
        implements DefinitionLocator, ApplicationContextAware {
    private String _definitionPath;
    private ApplicationContext _context;

    public Definition locate()
            throws LocatorException, WSDLException, IOException {
        // _context is injected by Spring, and calling this before setApplicationContext throws a
        // NullPointerException. The path is resolved with the context's resource loading rules.
        Resource res = _context.getResource(_definitionPath);
        if (!res.exists()) {
            throw new LocatorException(
                    new StringBuffer().append("WSDL Definition does not exist: ")
                    .append(res.getFilename()).toString());
        }

        // A new factory and reader are made on every call, so each call re-reads and re-parses the
        // WSDL.
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLReader reader = factory.newWSDLReader();

        // The filename is passed as the document base for the reader. The stream is closed
        // whether or not the WSDL parses.
        try (InputStream in = res.getInputStream()) {
            return reader.readWSDL(res.getFilename(), new InputSource(in));
        }
    }

    public void setApplicationContext(
            ApplicationContext ctx) {
        _context = ctx;
    }

    /**
     * Sets the definition Resource path for injection into this
     * locator.
     *
     * @param path   a String representing the path of the Resource
     *               definition to use
     */
    public void setDefinitionPath(String path) {
        _definitionPath = path;
    }
}
