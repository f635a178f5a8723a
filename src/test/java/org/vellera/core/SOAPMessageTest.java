/*
 * Round-trips SOAPMessage through writeTo and the stream constructor. roundTrip writes a message
 * and reads it back under the content type the writer chose, while read builds a message from raw
 * bytes under a given type. The tests check three things: the content type depends on whether
 * attachments exist, the order of headers, body and attachments survives, and unreadable input
 * raises SOAPException. A fourth test shows how header lookup selects elements.
 */
package org.vellera.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.vellera.TestServices.data;
import static org.vellera.TestServices.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;
import org.xmlsoap.soap.envelope.Fault;

public class SOAPMessageTest {
    static SOAPMessage roundTrip(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // The written content type must be passed back in. For multipart/related it carries the
        // MIME boundary that the reader needs to split the parts.
        return read(out.toByteArray(), message.getMimeHeader("content-type"));
    }

    static SOAPMessage read(byte[] content, String contentType) throws Exception {
        // Only the lowercase "content-type" key is supplied, so no other MIME header reaches the
        // reader.
        Map headers = new HashMap();
        headers.put("content-type", contentType);
        return new SOAPMessage(new ByteArrayInputStream(content), headers);
    }

    @Test
    public void headersBodyAndAttachmentsTravelAsMultipartRelated() throws Exception {
        SOAPMessage message = new SOAPMessage();
        message.addHeader(XmlObject.Factory.parse("<h:first xmlns:h='urn:h'>one</h:first>"));
        message.addHeader(XmlObject.Factory.parse("<h:second xmlns:h='urn:h'>two</h:second>"));
        message.setBodyElement(XmlObject.Factory.parse("<order id='7'>pens</order>"));
        message.addAttachment(data("first attachment"));
        // The raw bytes, including 255, check that binary attachment content survives unchanged
        // and not only text.
        message.addAttachment(new javax.activation.DataHandler(
                new javax.mail.util.ByteArrayDataSource(new byte[] {0, 1, 2, (byte)255}, "application/octet-stream")));

        SOAPMessage read = roundTrip(message);

        assertTrue(message.getMimeHeader("content-type").startsWith("multipart/related"));
        // Headers and attachments come back in the order they were added.
        assertEquals(2, read.getHeaders().size());
        assertEquals("one", text(read.getHeaderAt(0)));
        assertEquals("two", text(read.getHeaderAt(1)));
        assertEquals("pens", text(read.getBodyElement()));
        assertEquals(2, read.getAttachmentCount());
        assertEquals("first attachment", new String(read.getAttachmentAt(0).getInputStream().readAllBytes()));
        assertTrue(read.getAttachmentAt(1).getContentType().startsWith("application/octet-stream"));
        assertArrayEquals(new byte[] {0, 1, 2, (byte)255}, read.getAttachmentAt(1).getInputStream().readAllBytes());
        assertFalse(read.isFault());
    }

    @Test
    public void aMessageWithoutAttachmentsTravelsAsPlainXml() throws Exception {
        SOAPMessage message = new SOAPMessage();
        message.addHeader(XmlObject.Factory.parse("<h:only xmlns:h='urn:h'>1</h:only>"));
        message.setBodyElement(XmlObject.Factory.parse("<order>pens</order>"));

        SOAPMessage read = roundTrip(message);

        // Without attachments the writer picks text/xml instead of multipart.
        assertEquals("text/xml", message.getMimeHeader("content-type"));
        assertEquals("1", text(read.getHeaderAt(0)));
        assertEquals("pens", text(read.getBodyElement()));
        assertEquals(0, read.getAttachmentCount());
    }

    @Test
    public void unreadableMessagesAreRefused() throws Exception {
        String noBody = "<s:Envelope xmlns:s='" + SOAPConstants.NS_URI_SOAP_ENV + "'/>";
        // An envelope without a Body is refused under text/xml. The same bytes are also refused
        // under a non-SOAP type and under an unparseable type.
        String[][] cases = {{noBody, "text/xml"}, {noBody, "application/json"}, {noBody, "no type"}};
        for (int i = 0; i < cases.length; i++) {
            try {
                read(cases[i][0].getBytes(), cases[i][1]);
                fail("read " + cases[i][1]);
            } catch (SOAPException expected) {
            }
        }
    }

    @Test
    public void readHeadersAreFoundByTheirSchemaTypeName() throws Exception {
        // The Fault element is placed in the Header, not the Body.
        QName fault = new QName(SOAPConstants.NS_URI_SOAP_ENV, "Fault");
        String envelope = "<s:Envelope xmlns:s='" + SOAPConstants.NS_URI_SOAP_ENV + "'><s:Header>"
                + "<t:trace xmlns:t='urn:t'>one</t:trace>"
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>late</faultstring></s:Fault>"
                + "</s:Header><s:Body><order/></s:Body></s:Envelope>";

        SOAPMessage read = read(envelope.getBytes(), "text/xml");

        assertEquals("late", ((Fault)read.getHeader(fault)).getFaultstring());
        assertEquals(1, read.getHeaders(fault).size());
        // The trace header is present in the envelope, yet looking it up by namespace and name
        // gives null. The schema-typed Fault is found and comes back as a Fault.
        assertNull(read.getHeader("urn:t", "trace"));
    }
}
