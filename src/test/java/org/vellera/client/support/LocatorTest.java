package org.vellera.client.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.vellera.core.LocatorException;

public class LocatorTest {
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
            locator.setSecure(true);
            assertEquals("https://127.0.0.1:8443", locator.locate().toURL().toString());
        } finally {
            locator.stop();
            announcer.close();
        }
    }

    @Test
    public void jmdnsLocatorFailsWhenNothingIsAnnounced() throws Exception {
        JmDNSLocator locator = new JmDNSLocator("_nothing._tcp.local.", "_nothings._tcp.local.");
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
    public void resourceDefinitionLocatorLoadsWsdlFromTheContext() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("found", ResourceDefinitionLocator.class,
                bean -> bean.getPropertyValues().add("definitionPath", "classpath:echo.wsdl"));
        context.registerBean("missing", ResourceDefinitionLocator.class,
                bean -> bean.getPropertyValues().add("definitionPath", "classpath:missing.wsdl"));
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
