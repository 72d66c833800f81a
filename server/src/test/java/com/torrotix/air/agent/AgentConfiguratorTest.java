/*
 * Writes an installed.properties with four locked entries into a temporary conf folder. It then
 * runs AgentConfigurator.main with host, port and name arguments while a class loader over that
 * folder is the thread's context loader, and reads the file back. The assertions expect the id
 * removed, the name replaced, host and port written as separate entries, the broker URL rebuilt
 * from them, and the unrelated home entry kept unchanged.
 */
package com.torrotix.air.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Points an agent at another broker as the installer runs AgentConfigurator: with the agent's
 * conf folder on the class path, its installed.properties is rewritten.
 */
public class AgentConfiguratorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void rewritesTheBrokerAndNameOfTheInstalledProperties() throws Exception {
        File conf = temp.newFolder("conf");
        File installed = new File(conf, "installed.properties");
        Properties props = new Properties();
        props.setProperty("locked/agent.id", "old-id");
        props.setProperty("locked/agent.name", "old-name");
        props.setProperty("locked/agent.brokerUrl", "failover:(ah3://old-host:7915)");
        props.setProperty("locked/agent.home", "/opt/agent");
        try (OutputStream out = new FileOutputStream(installed)) {
            props.store(out, null);
        }

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A null parent leaves only bootstrap classes plus the conf folder, so a resource lookup
        // through this loader can only find the test's own installed.properties.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {conf.toURI().toURL()}, null));
        try {
            AgentConfigurator.main(new String[] {"broker.example", "7916", "agent-2"});
        }
        finally {
            // Restoring the previous loader in finally keeps the swap from leaking into later
            // tests on this thread, even when main throws.
            thread.setContextClassLoader(loader);
        }

        props = new Properties();
        try (InputStream in = new FileInputStream(installed)) {
            props.load(in);
        }
        assertNull(props.getProperty("locked/agent.id"));
        assertEquals("agent-2", props.getProperty("locked/agent.name"));
        assertEquals("broker.example", props.getProperty("locked/agent.jms.remote.host"));
        assertEquals("7916", props.getProperty("locked/agent.jms.remote.port"));
        // Only the host and port inside the failover URL change, and the rest of the URL keeps the
        // form written at the start.
        assertEquals("failover:(ah3://broker.example:7916)", props.getProperty("locked/agent.brokerUrl"));
        assertEquals("/opt/agent", props.getProperty("locked/agent.home"));
    }
}
