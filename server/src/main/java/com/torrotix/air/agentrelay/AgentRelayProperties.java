/*
 * Loads the properties file once in the constructor and answers every lookup from that copy. Named
 * getters cover the relay id and the username and password that AgentRelayMain passes to the
 * network connector.
 */
package com.torrotix.air.agentrelay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The relay's settings, read from its properties file.
 */
public class AgentRelayProperties {

    private final Properties props = new Properties();

    /**
     * A missing or unreadable file makes the constructor throw IOException; the finally block
     * closes the stream even when load fails.
     */
    public AgentRelayProperties(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }

    /** The relay's endpoint id, "agentRelay-" and a name; its broker has the same name. */
    public String getJmsEndpointId() {
        return props.getProperty("agentrelay.jms_proxy.id");
    }

    public String getEmbeddedConnectionUsername() {
        return props.getProperty("agentrelay.jms_proxy.username");
    }

    public String getEmbeddedConnectionPassword() {
        return props.getProperty("agentrelay.jms_proxy.password");
    }

    /**
     * Returns the Properties object itself, not a copy; AgentRelayMain reads its entries to set
     * system properties.
     */
    Properties getProperties() {
        return props;
    }
}
