/*
 * Supplies the agent's version strings from one shared instance and caches each value after its
 * first successful read. getVersion reads the installed.version key from a properties resource
 * found through the context class loader. getBinaryVersion reads the same key from
 * conf/binary.version under AGENT_BIN_HOME or AGENT_HOME, and falls back to getVersion when that
 * file cannot be read. setVersion replaces the cached version and persists it as a properties
 * file.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A singleton version holder.
 */
public class AgentVersion {
    /**
     * Created eagerly when the class loads, so getInstance only hands back this existing object.
     */
    private static AgentVersion instance = new AgentVersion();
    private static final Logger log = Logger.getLogger(AgentVersion.class);
    
    public static synchronized AgentVersion getInstance() {
        return instance;
    }
    

    /**
     * Null until a read succeeds; a failed or missing read leaves it null, so the next call tries
     * again.
     */
    private String version = null;
    private String binaryVersion = null;
    
    
    private AgentVersion() {
    }
    
    
    /**
     * Load the version from the installed.version resource on the classpath.
     * This does not require the agent home location to work.
     * @return Version
     */
    public String getVersion() {
        if (this.version == null) {
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            final InputStream in = cl.getResourceAsStream("installed.version");
            
            // With no resource the method logs and returns null rather than throwing.
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            }
            else {
                try {
                    this.version = extractVersionFromStream(in);
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                finally {
                    IO.close(in);
                }
            }
        }
        
        return this.version;
    }
    
    
    /**
     * The cache is updated before writing, so getVersion returns the new value even if the write
     * then throws.
     */
    public void setVersion(String version) throws IOException {
        this.version = version;
        
        writeVersionToFile(version);
    }
    
    
    /**
     * Load the version from the agent bin, which depends on AGENT_BIN_HOME
     * @return The bin version
     * @throws IOException
     */
    public String getBinaryVersion() throws IOException {
        if (this.binaryVersion == null) {
            /*
             * Try to find the agent home location
             */
            try {
                // The bin directory variable wins; AGENT_HOME is consulted only when it is unset.
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                
                // fall back to AGENT_HOME
                if (agentBinHome == null) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                
                if (agentBinHome == null) {
                    // Caught by the handler below, so a missing environment variable ends in the
                    // same fallback as an unreadable file.
                    throw new IOException("Neither AGENT_BIN_HOME nor AGENT_HOME is set");
                }
                
                final File binHome = new File(agentBinHome);
                
                /*
                 * Look for binary.version in [bin]/conf dir
                 */
                final File binConf = new File(binHome, "conf");
                final File verFile = new File(binConf, "binary.version");
                final InputStream binVerInputStream = new FileInputStream(verFile);
                
                try {
                    this.binaryVersion = extractVersionFromStream(binVerInputStream);
                }
                finally {
                    IO.close(binVerInputStream);
                }
            }
            /*
             * IO exception if getting the bin version fails. Use config version instead
             */
            catch (IOException e) {
                log.info("Error retrieving binary version. Using config version");
                
                if (log.isDebugEnabled()) {
                    log.debug("Error retrieving binary version. Using config version", e);
                }
                else {
                    log.info("Error retrieving binary version. Using config version");
                }
                
                // The fallback result is cached too; if getVersion also returns null,
                // binaryVersion stays null and the next call repeats the whole lookup.
                this.binaryVersion = getVersion();
            }
        }
        
        return this.binaryVersion;
    }
    
    
    private String extractVersionFromStream(InputStream is) throws IOException {
        final Properties props = new Properties();
        props.load(is);
        
        // Both the classpath resource and binary.version use the key installed.version. A stream
        // without it raises IOException, which getVersion logs and getBinaryVersion turns into its
        // fallback.
        final String val = props.getProperty("installed.version");
        
        if (val == null) {
            throw new IOException("installed.version not found!");
        }
        
        return val;
    }
    
    
    private void writeVersionToFile(String version) throws IOException {
        final Properties props = new Properties();
        props.setProperty("installed.version", version);
        
        // The path is relative to the process working directory, and the file is overwritten with
        // a single installed.version entry under an empty comment header.
        final OutputStream os = new FileOutputStream(new File("../conf/installed.version"));
        try {
            props.store(os, "");
        }
        finally {
            IO.close(os);
        }
    }
}
