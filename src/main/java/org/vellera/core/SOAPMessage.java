package org.vellera.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.vellera.core.io.StreamDataSource;
import org.vellera.core.xml.XPathUtil;
import org.w3c.dom.Document;
import org.xmlsoap.soap.envelope.Body;
import org.xmlsoap.soap.envelope.Envelope;
import org.xmlsoap.soap.envelope.EnvelopeDocument;
import org.xmlsoap.soap.envelope.FaultDocument;
import org.xmlsoap.soap.envelope.Header;
import org.xmlsoap.soap.envelope.impl.FaultDocumentImpl;
import org.xmlsoap.soap.envelope.impl.FaultImpl;

/**
 * Holds one SOAP 1.1 message: MIME headers, SOAP header elements in list order, at most one body
 * element and binary attachments. It is written as plain XML when there are no attachments,
 * otherwise as multipart/related.
 */
public class SOAPMessage
    implements Serializable, SOAPConstants
{

    //////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////////


    private static final String DEFAULT_SOAP_ACTION = "\"\"";

    //////////////////////////////////////////////////////////////////////////
    //
    // Private Data
    //
    //////////////////////////////////////////////////////////////////////////

    private Map             _mimeHeaders     = new HashMap();
    /**
     * This is the child of Body, not Body itself; null means an empty Body.
     */
    private XmlObject       _bodyElement;
    private List            _soapHeaders     = new LinkedList();
    /**
     * Holds Attachment entries, not DataHandlers.
     */
    private List            _attachments     = new LinkedList();


    //////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////////

    public SOAPMessage()
    {
    }

    public SOAPMessage(SOAPMessage msg)
    {
        if (msg != this)
        {
            this._mimeHeaders.putAll(msg._mimeHeaders);

            // The body and headers are deep copies, so editing the new message leaves msg
            // untouched.
            if (msg._bodyElement != null)
                this._bodyElement = msg._bodyElement.copy();

            Iterator iter = msg._soapHeaders.iterator();
            while (iter.hasNext())
            {
                XmlObject header = (XmlObject)iter.next();
                this._soapHeaders.add(header.copy());
            }

            // This is a new list, but the Attachment objects are shared with msg.
            this._attachments = new LinkedList(msg._attachments);
        }
    }

    /**
     * The map is kept rather than copied and must hold a lower-case "content-type" key.
     */
    public SOAPMessage(InputStream in, Map mimeHeaders)
        throws SOAPException, XmlException, IOException
    {
        readMessage(in, mimeHeaders);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Get the SOAP body element as an {@link XmlObject}.
     *
     * @see #getBodyElement(Class)
     */
    public XmlObject getBodyElement()
    {
        return this._bodyElement;
    }

    /**
     * Get the SOAP body element as an {@link XmlObject}.  Returns the
     * element cast to the <code>docClass</code> type.
     * 
     * <p>Example:</p>
     *
     * <pre>
     * SOAPMessage message = <em>...</em>;
     * BodyDocument bodyDoc = (BodyDocument)message.getBodyElement(BodyDocument.class);
     * Body body = bodyDoc.getBody();
     * </pre>
     *
     * @see #getBodyElement(Class)
     */
    public XmlObject getBodyElement(Class docClass)
        throws XmlException
    {
        if (this._bodyElement == null)
            return null;

        // When the body already is a docClass instance, the same object is returned, so changes to
        // it change the message. Otherwise a new container document is built on every call.
        if (docClass.isAssignableFrom(this._bodyElement.getClass()))
            return this._bodyElement;

        return toDocument(this._bodyElement, docClass);
    }

    /**
     * Set the SOAP body element.
     *
     * @see #getBodyElement(Class)
     */
    public void setBodyElement(XmlObject bodyElement)
    {
        this._bodyElement = bodyElement;
    }


    /**
     * Add a SOAP header element.
     */
    public void addHeader(XmlObject headerElement)
    {
        this._soapHeaders.add(headerElement);
    }

    /**
     * Get the SOAP headers.
     */
    public List getHeaders()
    {
        // The live list is returned; changes to it change the message's headers.
        return this._soapHeaders;
    }

    /**
     * Get the nth header.
     */
    public XmlObject getHeaderAt(int pos)
    {
        // pos is zero based; a value out of range throws IndexOutOfBoundsException.
        return (XmlObject)this._soapHeaders.get(pos);
    }

    /**
     * Get the nth header.
     */
    public XmlObject getHeaderAt(int pos, Class docClass)
        throws XmlException
    {
        XmlObject header = (XmlObject)this._soapHeaders.get(pos);

        if (docClass.isAssignableFrom(header.getClass()))
            return header;

        return toDocument(header, docClass);
    }

    /**
     * Get a header.
     */
    public XmlObject getHeader(QName name)
    {
        Iterator iter = this._soapHeaders.iterator();
        while (iter.hasNext())
        {
            XmlObject header = (XmlObject)iter.next();

            // Matching uses the schema type's QName, not the element name. Headers whose schema
            // type is missing or has no name are skipped, and the first match in list order wins.
            SchemaType headerType = header.schemaType();
            if (headerType != null)
            {
                QName headerName = headerType.getName();
                if (name.equals(headerName))
                    return header;
            }
        }

        return null;
    }

    /**
     * Get the headers with the specified name.  An empty
     * list will be returned if there are no matches.
     */
    public List getHeaders(QName name)
    {
        // A fresh list is returned, so adding or removing entries here does not affect the
        // message.
        List headers = new LinkedList();

        Iterator iter = this._soapHeaders.iterator();
        while (iter.hasNext())
        {
            XmlObject header = (XmlObject)iter.next();
            SchemaType headerType = header.schemaType();
            if (headerType != null)
            {
                QName headerName = headerType.getName();
                if (name.equals(headerName))
                    headers.add(header);
            }
        }

        return headers;
    }

    /**
     * Get a header.
     */
    public XmlObject getHeader(String namespaceURI, String localName)
    {
        return getHeader(new QName(namespaceURI, localName));
    }

    /**
     * Get the headers with the specified name.  An empty
     * list will be returned if there are no matches.
     */
    public List getHeaders(String namespaceURI, String localName)
    {
        return getHeaders(new QName(namespaceURI, localName));
    }


    /**
     * Get the specified MIME header's value.
     */
    public String getMimeHeader(String name)
    {
        // The name is looked up as given. Keys set through setMimeHeader are lower case, so pass
        // lower-case names.
        return (String)this._mimeHeaders.get(name);
    }

    /**
     * Set a MIME header's value.  If one already exists with the
     * specified <code>name</code>, it will be overwritten.
     */
    public void setMimeHeader(String name, String value)
    {
        // For example, "SOAPAction" is stored under "soapaction". A null name throws
        // NullPointerException.
        this._mimeHeaders.put(name.toLowerCase(), value);
    }

    /**
     * Get the MIME headers.  The keys of the {@link Map} will
     * be normalized to lower case.
     * 
     * @see #setMimeHeader(String, String)
     * @see #getMimeHeader(String)
     */
    public Map getMimeHeaders()
    {
        // After readMessage this is the caller's map, whose keys were not normalized.
        return this._mimeHeaders;
    }


    /**
     * Add a binary attachment to the message.
     */
    public void addAttachment(DataHandler handler)
        throws IOException
    {
        // Only the DataSource is kept; getAttachmentAt wraps it in a new DataHandler on each call.
        _attachments.add(new Attachment(handler.getDataSource()));
    }

    /**
     * Get the number of binary attachments on this message.
     */
    public int getAttachmentCount()
    {
        return _attachments.size();
    }

    /**
     * Get the attachment at <code>index</code>.
     *
     * @param index the zero based index of the attachment to retrieve
     * @return
     */
    public DataHandler getAttachmentAt(int index)
        throws IOException
    {
        Attachment attachment = (Attachment)_attachments.get(index);
        DataSource ds = attachment.toDataSource();
        return new DataHandler(ds);
    }


    /**
     * Get the SOAPAction value, or an empty quoted string if it is not set.
     */
    public String getSoapAction()
    {
        // Both a missing and an empty value yield a pair of double quotes, never null.
        String soapAction = (String)_mimeHeaders.get("soapaction");
        if (StringUtils.isEmpty(soapAction))
            return DEFAULT_SOAP_ACTION;
        else
            return soapAction;
    }

    /**
     * Set the SOAPAction value, replacing the existing value or adding a
     * new value if it is not found.  If the value is <code>null</code>, then
     * it will be set to an empty quoted string.
     */
    public void setSoapAction(String soapAction)
    {
        // Null stores a pair of double quotes. An empty string is stored as is, but it still reads
        // back as the pair.
        if (soapAction == null)
            setMimeHeader("soapaction", DEFAULT_SOAP_ACTION);
        else
            setMimeHeader("soapaction", soapAction);
    }


    /**
     * Return true if this SOAPMessage represents an Exception.
     */
    public boolean isFault()
    {
        // Faults can only occur in the SOAP Body element
        if (this._bodyElement == null)
            return false;

        // This compares exact classes, so only the generated Fault and FaultDocument
        // implementations count. A subclass, or a Fault nested in another document type, is not
        // detected.
        if (!FaultImpl.class.equals(this._bodyElement.getClass()) &&
            !FaultDocumentImpl.class.equals(this._bodyElement.getClass()))
        {
            return false;
        }

        return true;
    }


    /**
     * Write this message to the specified {@link OutputStream}.
     */
    public void writeTo(OutputStream out)
        throws SOAPException, IOException
    {
        writeTo(out, false);
    }


    /**
     * Write this message to the specified {@link OutputStream}.
     *
     * If <code>prettyPrint</code> is true, then the output will
     * be formatted using standard XML indenting and spacing.
     */
    public void writeTo(OutputStream out, boolean prettyPrint)
        throws SOAPException, IOException
    {
        // The envelope is built from copies of the body and headers, so writing does not detach
        // them from this message.
        EnvelopeDocument envelope = createEnvelope();
        XmlOptions opts = new XmlOptions();

        if (prettyPrint)
        {
            opts.setSavePrettyPrint();
            opts.setSavePrettyPrintIndent(4);
        }

        // Save the message as a MIME multipart if there are attachments.
        if (this._attachments.size() > 0)
        {
            // Create the main multipart parent holding all the parts.
            MimeMultipart mmp = new MimeMultipart("related");

            // Write out the SOAP message to an OutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The envelope is buffered first because the root part needs its complete bytes as a
            // data source.
            envelope.save(baos, opts);

            try
            {
                // Create a new body part for the message.
                MimeBodyPart bodyPart = new MimeBodyPart();

                // Create a DataSource for the body part.
                DataSource soapDS = new StreamDataSource("soap-body",
                                                         baos.toByteArray(),
                                                         "text/xml");

                // Attach the DataHandler to the MimeBodyPart for the SOAP
                // message, then add it to the multipart.
                bodyPart.setDataHandler(new DataHandler(soapDS));
                // The root part gets no Content-ID and goes first, so readMessage without a
                // "start" parameter takes it as the envelope.
                bodyPart.addHeader("content-type", "text/xml");
                mmp.addBodyPart(bodyPart);

                // Write out all the attachments
                for (Iterator iter = this._attachments.iterator();
                     iter.hasNext();)
                {
                    Attachment a = (Attachment)iter.next();
                    DataSource ds = a.toDataSource();

                    bodyPart = new MimeBodyPart();
                    bodyPart.setDataHandler(new DataHandler(ds));
                    bodyPart.addHeader("content-type", ds.getContentType());

                    // Add the body part to the multipart
                    mmp.addBodyPart(bodyPart);
                }

                // Write out the full MimeMultipart message.
                mmp.writeTo(out);

                // Update the mime headers for the SOAPMessage so it contains the
                // proper Content-Type header, then re-stringify it.
                // Set the type parameter first so it's displayed before the
                // boundary value.
                MimeType type = new MimeType(mmp.getContentType());
                // The header must be derived from this same MimeMultipart, since only it carries
                // the boundary used in the written body.
                type.setParameter("type", "text/xml");
                // The content-type header is set as a side effect of writing. Callers needing the
                // transport Content-Type must read it after writeTo, because only then does it
                // hold the boundary.
                this.setMimeHeader("content-type", type.toString());
            }
            catch (Exception e)
            {
                // Messaging and MIME type errors alike are wrapped here; the stream may already
                // hold partial output.
                throw new SOAPException(e);
            }
        }

        // Just save as XML.
        else
        {
            envelope.save(out, opts);
            // Plain XML output always resets content-type to text/xml, replacing any multipart
            // value left by an earlier write.
            this.setMimeHeader("content-type", "text/xml");
        }
    }


    /**
     * Returns a String representation of this SOAPMessage.
     *
     * @see Object#toString()
     */
    public String toString()
    {
        // This builds a fresh envelope with copies of the headers and body on every call, and
        // returns unindented XML.
        return createEnvelope().xmlText();
    }

    /**
     * Returns a DOM Document representation of this SOAPMessage.
     * 
     * <p>This is used for convenience of SOAP clients.</p>
     */
    public Document toDocument()
    {
        // The DOM is a new node from a fresh envelope; changes to it do not reach this message.
        return (Document)createEnvelope().newDomNode();
    }


    /**
     * Set the contents of the SOAP message from the specified {@link InputStream} and MIME headers.
     */
    public void readMessage(InputStream in, Map mimeHeaders)
        throws SOAPException, XmlException, IOException
    {
        // The caller's map is kept, not copied. Later setMimeHeader calls write into it, and its
        // keys are not lower-cased, so it must already use the key "content-type".
        this._mimeHeaders = mimeHeaders;
        // State is cleared before parsing, so a failure leaves the message empty or only partly
        // filled; headers can already be added when a missing Body is detected.
        this._bodyElement = null;
        this._soapHeaders.clear();
        this._attachments.clear();

        String contentType = (String)mimeHeaders.get("content-type");

        // Parse the MIME headers and content, pulling out the attachments.
        try
        {
            MimeType ct = new MimeType(contentType);

            if (ct.match("multipart/related") ||
                ct.match("multipart/mixed"))
            {
                // Use custom data source because it's read only once.
                try
                {
                    // Parse the MIME message into a multipart
                    StreamDataSource ds = new StreamDataSource("MIME-message", in, contentType);
                    MimeMultipart mmp = new MimeMultipart(ds);

                    // Get the number of body parts
                    int partCount = mmp.getCount();
                    // A multipart with no parts yields a message with no body, headers or
                    // attachments, and no error.
                    if (partCount == 0)
                        return;

                    MimeBodyPart rootPart = null;
                    // The "start" parameter names the root part's Content-ID. Without it the first
                    // part is the root, which is the layout writeTo produces.
                    String start = ct.getParameter("start");

                    // If there's no "start" parameter, then use the first body
                    // part.
                    if (start == null)
                    {
                        // Set the root part to first body part of the multipart
                        rootPart = (MimeBodyPart)mmp.getBodyPart(0);

                        // Add all remaining parts as attachments
                        for (int i = 1; i < partCount; ++i)
                        {
                            BodyPart part = mmp.getBodyPart(i);
                            DataHandler dh = part.getDataHandler();
                            this.addAttachment(dh);
                        }
                    }

                    // We have a "start" parameter, so find the specified
                    // body part.
                    else
                    {
                        // Set the root part to the body part matching the
                        // "start" parameter.
                        rootPart = (MimeBodyPart)mmp.getBodyPart(start);

                        // Add all remaining parts as attachments.
                        for (int i = 0; i < partCount; ++i)
                        {
                            // Every part whose Content-ID equals the root's is skipped; only the
                            // root is excluded when the IDs are unique.
                            MimeBodyPart part = (MimeBodyPart)mmp.getBodyPart(i);
                            String partCID = part.getContentID();
                            String rootPartCID = rootPart.getContentID();

                            if (!StringUtils.equals(partCID, rootPartCID))
                            {
                                DataHandler dh = part.getDataHandler();
                                this.addAttachment(dh);
                            }
                        }
                    }

                    // The envelope is parsed only after all attachments are collected. An
                    // XmlException from it is wrapped below rather than thrown directly.
                    readEnvelope(rootPart.getInputStream());
                    return;
                }
                catch (Exception e)
                {
                    // Any failure while reading the parts or the root envelope is reported as this
                    // SOAPException, with the cause attached.
                    throw new SOAPException("Error parsing MIME data", e);
                }
            }

            // No attachments, so parse the contents as a naked SOAP 1.1 message.
            else if (ct.match("text/xml"))
            {
                // For text/xml the whole stream is the envelope.
                readEnvelope(in);
                return;
            }

            // I don't know how to handle this content type
            throw new SOAPException("Unsupported content type: " + contentType);
        }
        catch (MimeTypeParseException e)
        {
            // A content type that cannot be parsed is reported as a SOAPException, with the parse
            // error kept as the cause.
            throw new SOAPException("Unrecognized content type: " + contentType, e);
        }
    }



    //////////////////////////////////////////////////////////////////////////
    //
    // Package Methods
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Build the SOAP envelope from the headers and body element.
     */
    EnvelopeDocument createEnvelope()
    {
        EnvelopeDocument envDoc = EnvelopeDocument.Factory.newInstance();
        Envelope env = envDoc.addNewEnvelope();

        // Create the SOAP header if present
        List headers = this.getHeaders();
        // Header is emitted only when there is at least one header element.
        if (!headers.isEmpty())
        {
            Header header = env.addNewHeader();

            // Add all top level header elements
            for (int i = 0; i < headers.size(); ++i)
            {
                XmlObject headerElement = (XmlObject)headers.get(i);
                copyElement(headerElement, header);
            }
        }

        // Create the SOAP Body element for the envelope.  This must
        // be present, even if empty.
        Body body = env.addNewBody();

        // Copy the body element (if present) into the SOAP Body element
        copyElement(this.getBodyElement(), body);

        return envDoc;
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    //////////////////////////////////////////////////////////////////////////


    /**
     * Copy the contents of <code>from</code> to <code>to</code>
     * as a complete element, not just the content.  The
     * <code>from</code> object should be a child element of
     * <code>to</code>.  This is not a duplicate copy of the
     * <code>from</code> container object.
     *
     * <p>A copy (rather than moving) is done to prevent the
     * <code>from</code> XmlObject from becoming detached from
     * its container.</p>
     */
    private void copyElement(XmlObject from, XmlObject to)
    {
        XmlCursor toCursor = null;
        XmlCursor fromCursor = null;

        try
        {
            toCursor = to.newCursor();
            // This lands on the container's end token, so the moved element becomes its last
            // child and header elements keep their list order.
            toCursor.toEndToken();

            // Copy the source element, if there is one
            if (from != null)
            {
                // Copy the <code>from</code> XmlObject into a new, free standing
                // XmlObject that we can access with a cursor.
                XmlObject copy = from.copy();

                // If this is a static FaultImpl class, then fix it.
                if (copy instanceof FaultImpl)
                {
                    // A bare Fault copy has the Fault's children as its first content token, so
                    // moving from there would drop the Fault element itself. Wrapping it in a
                    // FaultDocument makes the Fault element the first content token.
                    FaultDocument fdoc = FaultDocument.Factory.newInstance();
                    fdoc.setFault((FaultImpl)copy);
                    copy = fdoc;
                }

                // Create a cursor for the copied XmlObject.
                try
                {
                    fromCursor = copy.newCursor();
                    // On a document copy this is the start of the root element, so moveXml takes
                    // the whole element with its tag, not just its contents.
                    fromCursor.toFirstContentToken();

                    // Move the copied object into the new position
                    fromCursor.moveXml(toCursor);
                }
                finally
                {
                    if (fromCursor != null)
                        fromCursor.dispose();
                }
            }
        }
        finally
        {
            // Both cursors are disposed in finally blocks, so they are released even when moveXml
            // throws.
            if (toCursor != null)
                toCursor.dispose();
        }
    }


    private void readEnvelope(InputStream in)
        throws SOAPException, XmlException, IOException
    {
        EnvelopeDocument envDoc = EnvelopeDocument.Factory.parse(in);

        Envelope env = envDoc.getEnvelope();
        Header header = env.getHeader();
        Body body = env.getBody();

        // Add all top level header elements to the message.
        // Note that there is currently no way to generate an XmlObject
        // without a bean type.
        if (header != null)
        {
            // "*" selects only child elements, so text and comments between header blocks are
            // dropped.
            XmlObject[] headerElements = XPathUtil.selectPath(header, "*");
            for (int i = 0; i < headerElements.length; ++i)
                this._soapHeaders.add(fixUnknownType(headerElements[i]));
        }

        // Throw an exception if body is not found?  This seems to be the
        // safest thing to do.
        if (body == null)
            throw new SOAPException("SOAP request does not contain a Body!");

        // Look for the child element of the body, and set it as the body
        // of the SOAPMessage.
        XmlObject[] bodyElements = XPathUtil.selectPath(body, "*");
        // Only the first child of Body becomes the body element. Further siblings are discarded,
        // and an empty Body leaves it null.
        if (bodyElements != null && bodyElements.length > 0)
            this._bodyElement = fixUnknownType(bodyElements[0]);
    }


    /**
     * Convert an {@link XmlObject} to a containing Document.  This is used
     * if the caller does not provide the root XmlObject for a document,
     * preferring just to provide their stuffed bean.  It needs to be
     * wrapped up in its containing XmlObject before being verified by XmlBeans.  For
     * example, a PersonDocument is a <code>document</code> which has a <code>Person</code>
     * element.
     */
    private XmlObject toDocument(XmlObject obj, Class docClass)
        throws XmlException
    {
        // Get the SchemaTypeLoader from the class of the object
        SchemaTypeLoader schemaTypeLoader = XmlBeans.typeLoaderForClassLoader(
            obj.getClass().getClassLoader());

        // Get the SchemaType from the requested document class
        SchemaType docType = XmlBeans.typeForClass(docClass);
        // Classes with no XmlBeans schema type end here.
        if (docType == null)
            throw new XmlException("Document type not found for class " + docClass.getName());

        // Create a new XmlObject of the requested document type
        XmlObject doc = schemaTypeLoader.newInstance(docType, null);
        if (doc == null)
            throw new XmlException("Unable to create new instance of document type " + docType);

        // Get the "set" method.
    Method[] methods = docClass.getDeclaredMethods();
    Method setMethod = null;
    // getDeclaredMethods has no defined order, so if several one-argument setters accept obj's
    // class, the one chosen is arbitrary. Inherited setters are not searched.
    for (int i=0; i < methods.length; i++) {
        Method method = methods[i];
        Class[] params = method.getParameterTypes();
        
        if ( method.getName().startsWith("set") && params.length == 1
                && params[0].isAssignableFrom(obj.getClass()))
        {
            setMethod = method;
            break;
        }
    }
    
        if (setMethod == null)
            throw new XmlException("Unable to find set method on " + docClass.getName() +
                                   " for " + obj.getClass().getName());

        // Set the object in the new XmlObject (the containing document class).
        try
        {
            // Exceptions from the reflective call, including those thrown by the setter, are
            // rewrapped as XmlException.
            setMethod.invoke(doc, new Object[] {obj});
        }
        catch (Exception e)
        {
            throw new XmlException(e);
        }

        // Return the container document XmlObject holding the bean.
        return doc;
    }


    /**
     * Fix an XmlObject with an anonymous type by round tripping it into
     * a normal type.  This allows XmlObjects in SOAP headers to be handled
     * as standard types by the caller.
     */
    private XmlObject fixUnknownType(XmlObject unknown)
        throws XmlException
    {
        SchemaType schemaType = unknown.schemaType();
        // Every element handed in must have a schema type; null is treated as an error.
        if (schemaType == null)
            throw new XmlException("SchemaType is null for " + unknown.getClass().getName());

        // If schemaType is anonymous with no outerType, then we have a problem.
        if (schemaType.isAnonymousType() && schemaType.getOuterType() == null)
        {
            // An anonymous type with no outer type cannot be named, so the element is serialized
            // and reparsed to get a standalone object the loader can type.
            StringWriter w = new StringWriter();
            XmlOptions opts = new XmlOptions();
            // This saves the element itself, tag included, not just its contents, so the reparsed
            // root is that element.
            opts.setSaveOuter();

            try
            {
                unknown.save(w, opts);
            }
            catch (IOException e)
            {
                throw new XmlException(e);
            }

            // The result is a new document no longer linked to the parsed envelope.
            return XmlObject.Factory.parse(w.toString());
        }

        // Typed elements are returned as is and stay part of the parsed envelope document.
        return unknown;
    }
}
