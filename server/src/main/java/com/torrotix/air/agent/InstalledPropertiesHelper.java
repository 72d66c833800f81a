package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Encapsulates the steps of reading and storing the agent configuration file as well
 * as providing error handling and logging.
 */
public class InstalledPropertiesHelper {
    
    /**
     * The logger.
     */
    Logger log = Logger.getLogger(InstalledPropertiesHelper.class);

    /**
     * Load the installed properties off of the file system.
     * @return The installed properties loaded
     * @throws IOException If there is an IOException in reading the file
     */
    public SortedProperties readProperties() throws IOException {
        // Load the properties
        SortedProperties props = null;
        // The path comes from the classpath resource, so reading and storing always use the same
        // file.
        File confFile = getAgentConfFile();
        InputStream in = new FileInputStream(confFile);
        try {
            props = new SortedProperties();
            props.load(in);
        }
        finally {
            // The stream is closed even when load fails, and the exception still propagates.
            in.close();
        }
        
        return props;
    }
    
    /**
     * Store the properties passed in to the installed.properties file.
     * @param props The properties to be store.
     * @throws IOException If the temporary file cannot be opened, closed or moved.
     * If there is an issue with storing the properties, the method ignores it.
     */
    public void storeProperties(SortedProperties props) throws IOException {
        File confFile = getAgentConfFile();
        // The temp file sits in the same directory as the config file, so the move replaces it in
        // place.
        File tempFile = new File(confFile.getParentFile(), "temp-install.properties");
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            props.store(out);
        }
        catch (IOException e) {
            log.warn("Unable to update install.properties", e);
            // Keep the existing configuration when the new one could not be written completely.
            return;
        }
        finally {
            out.close();
        }
        
        // The config file is replaced only after the output stream is closed.
        IO.move(tempFile, confFile);
    }

    /**
     * Locate installed.properties on the classpath as a file.
     * @return The file
     */
    private File getAgentConfFile() {
        URL agentConfUrl = Thread.currentThread().getContextClassLoader()
                                 .getResource("installed.properties");
        // Requires installed.properties to resolve to a plain file on disk.
        try {
            return new File(agentConfUrl.toURI());
        }
        catch (URISyntaxException e) {
            return new File(agentConfUrl.getPath());
        }
    }

}
