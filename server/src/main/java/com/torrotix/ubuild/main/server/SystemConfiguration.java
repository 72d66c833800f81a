package com.torrotix.ubuild.main.server;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the shared values between the installer and the server.
 * It is a singleton whose properties can be interrogated across
 * the codebase to find server configuration values.
 */
public class SystemConfiguration implements ServerConstants {

    private static SystemConfiguration instance;

    private Properties properties;

    /**
     * Allows the value to be stored for later reference.
     * Should only be called once.
     */
    static SystemConfiguration initialize(final Properties properties) {
        // Initialization is one-shot: a second call throws, and getInstance() returns null until
        // the first call.
        if (instance != null) {
            throw new UnsupportedOperationException("System Configuration already initialized.");
        }

        instance = new SystemConfiguration(properties);
        return instance;
    }

    public static SystemConfiguration getInstance() {
        return instance;
    }

    private SystemConfiguration(final Properties properties) {
        this.properties = properties;
    }

    public String getServerWebHost() {
        return this.properties.getProperty(SystemConfiguration.SERVER_HOST);
    }

    public Integer getServerWebPort() {
        // A missing or non-numeric port throws NumberFormatException.
        return Integer.parseInt(this.properties.getProperty(SystemConfiguration.SERVER_PLAIN_PORT));
    }

    public Integer getServerWebSSLPort() {
        String sslPort = this.properties.getProperty(SystemConfiguration.SERVER_SSL_PORT);
        // isNumeric rejects null, empty, signed and decimal values, so any of those yields null. A
        // digit string too large for int still throws in parseInt.
        if (StringUtils.isNumeric(sslPort)) {
            return Integer.parseInt(sslPort);
        }

        return null;
    }

    public boolean isServerWebSecure() {
        // Only "true", in any case, enables this; a missing value means false.
        return Boolean.valueOf(this.properties.getProperty(SystemConfiguration.SERVER_SECURE));
    }
}
