/*
 * Places conf under a temporary folder whose name contains a space, writes installed.properties
 * there with a name entry, and makes a class loader over conf the context loader. It then reads
 * through InstalledPropertiesHelper, adds an id, stores the properties, and reads them again. Both
 * entries must come back, so the store must write to the same file the read found, despite the
 * space in its path.
 */
package com.torrotix.air.agent;

import static org.junit.Assert.assertEquals;

import com.torrotix.integration.origami.commons.util.SortedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads and stores the agent's installed.properties as the worker does, with the agent's conf
 * folder on the class path.
 */
public class InstalledPropertiesHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void anAgentInAFolderWithASpaceUpdatesItsProperties() throws Exception {
        // toURI escapes the space as %20 in the loader's URL, which is the case this test
        // exercises.
        File conf = new File(temp.newFolder("agent home"), "conf");
        conf.mkdirs();
        Properties props = new Properties();
        props.setProperty("locked/agent.name", "agent-1");
        try (OutputStream out = new FileOutputStream(new File(conf, "installed.properties"))) {
            props.store(out, null);
        }

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {conf.toURI().toURL()}, null));
        try {
            InstalledPropertiesHelper helper = new InstalledPropertiesHelper();
            SortedProperties installed = helper.readProperties();
            installed.setProperty("locked/agent.id", "id-1");
            helper.storeProperties(installed);

            installed = helper.readProperties();
            assertEquals("agent-1", installed.getProperty("locked/agent.name"));
            assertEquals("id-1", installed.getProperty("locked/agent.id"));
        }
        finally {
            // Restored in finally so that a failing assertion does not leave the temporary loader
            // on the thread.
            thread.setContextClassLoader(loader);
        }
    }
}
