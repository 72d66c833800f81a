/*
 * Process-wide singleton that answers agent version questions: the minimum agent version read from
 * installed.version on the context class path, the version packaged in the agent upgrade jar, and
 * whether a connecting agent's version is acceptable. Both lookups run lazily on the first call
 * and are cached in instance fields. getInstance only returns the instance created eagerly at
 * class load.
 */
package com.torrotix.ubuild.main;

import com.torrotix.commons.webext.util.InstalledVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class UBuildAgentVersion {

    private static UBuildAgentVersion instance = new UBuildAgentVersion();

    private static final Logger log = Logger.getLogger(UBuildAgentVersion.class);
    public static final String VERSION_FILE = "installed.version";
    public static final String AGENT_MIN_VERSION = "agent.min.version";

    /**
     * Relative to the working directory, in the same way as DefaultConfiguration's root.
     */
    private static final String AGENT_UPGRADE_FILE_PATH = "../opt/tomcat/webapps/ROOT/air-agentupgrade.jar";
    private static final String AGENT_PROPERTIES_ZIP_PATH = "agent-upgrade/install.properties";
    private static final String AGENT_VERSION_PROPERTY_NAME = "version";

    public static synchronized UBuildAgentVersion getInstance() {
        return instance;
    }

    private String minAgentVersion = null;
    /**
     * Separate flag so that a missing file or property is looked up only once. After that,
     * getMinAgentVersion keeps returning null without reading again.
     */
    private boolean minAgentVersionChecked = false;
    private String availableAgentVersion  = null;


    private UBuildAgentVersion() {
    }


    public String getMinAgentVersion() {
        if (minAgentVersion == null && !minAgentVersionChecked) {
            // get the version out of the properties file
            Properties versionProps = new Properties();

            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(VERSION_FILE);

            if (in == null) {
                log.error("Could not locate " + VERSION_FILE + " file in the classpath!!!");
            }
            else {
                try {
                    versionProps.load(in);
                    // Null when the file lacks agent.min.version. A read error also leaves it
                    // null, after printing the stack trace, and the stream is closed either way.
                    minAgentVersion = versionProps.getProperty(AGENT_MIN_VERSION);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }

            minAgentVersionChecked = true;
        }

        return minAgentVersion;
    }


    /**
     * Return the version of the agent that would be sent if an agent upgrade were requested.
     * @return String agent upgrade version or "n/a" if it cannot be determined.
     */
    public String getAvailableAgentVersion() {
        // Any result, including the n/a fallback below, is cached, so a jar that appears later is
        // not read. The entry stream and the zip file are each closed in their own finally block.
        if (availableAgentVersion == null) {
            File agentUpgradeFile = new File(AGENT_UPGRADE_FILE_PATH);

            if (agentUpgradeFile.exists()) {
                try {
                    ZipFile zipFile = new ZipFile(agentUpgradeFile);
                    try {
                    ZipEntry propertiesEntry = zipFile.getEntry(AGENT_PROPERTIES_ZIP_PATH);
                    InputStream propertiesStream = zipFile.getInputStream(propertiesEntry);

                    try {
                        Properties properties = new Properties();

                        properties.load(propertiesStream);
                        availableAgentVersion = properties.getProperty(AGENT_VERSION_PROPERTY_NAME);
                    }
                    finally {
                        propertiesStream.close();
                    }
                    }
                    finally {
                        zipFile.close();
                    }
                }
                catch (Exception e) {
                    // Any failure while reading the jar is logged and leaves the value null, so
                    // the n/a fallback applies.
                    log.error("Unable to determine the agent upgrade version by reading the upgrade file. Current agent version will not be available.", e);
                }
            }
        }

        if (availableAgentVersion == null) {
            availableAgentVersion = "n/a";
        }

        return availableAgentVersion;
    }


    /**
     * A null version is rejected. If either the server's installed version or the agent's version
     * contains dev in any case, the agent is accepted without parsing. Otherwise only the major
     * part before the first dot is compared: with a minimum of 5, agent 5.2.1 parses to 5 and
     * passes, while 4.9 parses to 4 and fails.
     */
    public boolean isAgentVersionAcceptable(String agentVersion) {
        boolean result = false;

        if (agentVersion != null) {
            // if either is a dev build, simply accept it
            if (InstalledVersion.getInstance().getVersion().toLowerCase()
                    .indexOf("dev") != -1 || agentVersion.toLowerCase().indexOf("dev") != -1) {
                result = true;
            }
            else {
                // Parses the cached minimum as an int, so agent.min.version must be a plain
                // integer such as 5.
                int minVer = Integer.valueOf(getMinAgentVersion());

                int agentVer;
                // Takes the text before the first dot, so a version of 12.0 gives 12.
                String agentMajorVersion = agentVersion.substring(0,
                        agentVersion.indexOf('.'));
                        agentVer = Integer.valueOf(agentMajorVersion);

                result = (agentVer >= minVer);
            }
        }

        return result;
    }
}
