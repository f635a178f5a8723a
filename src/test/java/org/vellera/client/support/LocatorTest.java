/*
 * Exercises the client locators. JmDNSLocator is started, asked to locate() and stopped around
 * each multicast DNS case. ResourceDefinitionLocator is registered as Spring beans and asked for a
 * WSDL Definition. The JmDNS tests give the locator a plain and a secure service type, and
 * setSecure chooses which of the two locate() resolves. Each failing case is expected to throw
 * LocatorException from locate(), not from start() or from the context refresh.
 */
package org.vellera.client.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.vellera.core.LocatorException;

public class LocatorTest {
    /**
     * The locator is given both types, and the first test's announcer registers one service under
     * each.
     */
    private static final String TYPE = "_vellera._tcp.local.";
    private static final String SECURE_TYPE = "_velleras._tcp.local.";

    @Test
    public void jmdnsLocatorFindsAnnouncedServices() throws Exception {
        JmDNS announcer = new JmDNS(InetAddress.getByName("127.0.0.1"));
        announcer.registerService(new ServiceInfo(TYPE, "echo." + TYPE, 8123, ""));
        announcer.registerService(new ServiceInfo(SECURE_TYPE, "echo." + SECURE_TYPE, 8443, ""));
        JmDNSLocator locator = new JmDNSLocator(TYPE, SECURE_TYPE);
        locator.setTimeout(10000);
        locator.start();
        try {
            assertEquals("http://127.0.0.1:8123", locator.locate().toURL().toString());
            // After the switch to secure, locate() picks the SECURE_TYPE service, and its port
            // 8443 becomes an https URL.
            locator.setSecure(true);
            assertEquals("https://127.0.0.1:8443", locator.locate().toURL().toString());
        } finally {
            // Both are shut down in finally, so a failed assertion leaves no announcer answering
            // during later tests.
            locator.stop();
            announcer.close();
        }
    }

    @Test
    public void jmdnsLocatorFailsWhenNothingIsAnnounced() throws Exception {
        JmDNSLocator locator = new JmDNSLocator("_nothing._tcp.local.", "_nothings._tcp.local.");
        // No service of these types exists, so locate() gives up when this short timeout runs out
        // and throws.
        locator.setTimeout(200);
        locator.start();
        try {
            locator.locate();
            fail();
        } catch (LocatorException expected) {
        } finally {
            locator.stop();
        }
    }

    @Test
    public void jmdnsLocatorFailsWhenAnAnnouncedServiceCannotBeResolved() throws Exception {
        JmDNSLocator locator = new JmDNSLocator("_ghost._tcp.local.", "_ghosts._tcp.local.");
        locator.setTimeout(5000);
        locator.start();
        try {
            // A bare pointer record announces the service; nothing answers the locator's lookup.
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            writeName(new DataOutputStream(target), "lost._ghost._tcp.local.");
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(packet);
            // Writes the fixed DNS message header as six 16-bit fields.
            for (int field : new int[] {0, 0x8400, 0, 1, 0, 0}) {
                out.writeShort(field);
            }
            writeName(out, "_ghost._tcp.local.");
            // The owner name is followed by the record's type, class and 32-bit time-to-live, then
            // the data length and the data.
            out.writeShort(12);
            out.writeShort(1);
            out.writeInt(3600);
            out.writeShort(target.size());
            target.writeTo(out);
            MulticastSocket socket = new MulticastSocket();
            socket.setInterface(InetAddress.getByName("127.0.0.1"));
            // Sent once, to the multicast DNS group and port, from the loopback interface.
            socket.send(new DatagramPacket(packet.toByteArray(), packet.size(), InetAddress.getByName("224.0.0.251"), 5353));
            socket.close();

            locator.locate();
            fail();
        } catch (LocatorException expected) {
        } finally {
            locator.stop();
        }
    }

    /**
     * Encodes a name in DNS label form: each dot-separated label as a length byte and its
     * characters, then a closing zero byte. For "_ghost._tcp.local.", split drops the trailing
     * empty piece, which gives 6 _ghost 4 _tcp 5 local 0.
     */
    private static void writeName(DataOutputStream out, String name) throws IOException {
        for (String label : name.split("\\.")) {
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0);
    }

    @Test
    public void resourceDefinitionLocatorLoadsWsdlFromTheContext() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("found", ResourceDefinitionLocator.class,
                bean -> bean.getPropertyValues().add("definitionPath", "classpath:echo.wsdl"));
        context.registerBean("missing", ResourceDefinitionLocator.class,
                bean -> bean.getPropertyValues().add("definitionPath", "classpath:missing.wsdl"));
        // Refresh succeeds even with the missing path registered; that failure only appears when
        // locate() runs.
        context.refresh();

        Definition definition = context.getBean("found", ResourceDefinitionLocator.class).locate();

        assertEquals(new QName("urn:vellera:echo", "Echo"), definition.getQName());
        try {
            context.getBean("missing", ResourceDefinitionLocator.class).locate();
            fail();
        } catch (LocatorException expected) {
        }
        context.close();
    }
}
