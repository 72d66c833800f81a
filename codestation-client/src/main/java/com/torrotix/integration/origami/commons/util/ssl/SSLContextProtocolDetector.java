package com.torrotix.integration.origami.commons.util.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Finds which TLS protocols and cipher suites the running JVM offers.
 */
public final class SSLContextProtocolDetector {

    /** the protocols that may be used, most preferred first */
    private static final String[] POSSIBLE_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    private SSLContextProtocolDetector() {
    }

    /**
     * @return the protocols that may be used, most preferred first, whether or not the JVM has them
     */
    public static String[] getPossibleSslContextProtocols() {
        return POSSIBLE_PROTOCOLS.clone();
    }

    /**
     * @return the possible protocols that the JVM supports, most preferred first
     */
    public static String[] getSupportedSslContextProtocols() {
        List<String> supported = Arrays.asList(getDefaultContext().getSupportedSSLParameters().getProtocols());
        List<String> result = new ArrayList<String>();
        for (String protocol : POSSIBLE_PROTOCOLS) {
            if (supported.contains(protocol)) {
                result.add(protocol);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * @return the most preferred protocol the JVM supports, to pass to SSLContext.getInstance
     */
    public static String detectSslContextProtocol() {
        String[] supported = getSupportedSslContextProtocols();
        return supported.length > 0 ? supported[0] : "TLS";
    }

    /**
     * @return the cipher suites the JVM enables by default
     */
    public static String[] getSupportedCipherSuites() {
        return getDefaultContext().getDefaultSSLParameters().getCipherSuites();
    }

    /**
     * @return the cipher suites to enable on a server: those the JVM enables by default
     */
    public static String[] getSuggestedCipherSuites() {
        return getSupportedCipherSuites();
    }

    private static SSLContext getDefaultContext() {
        try {
            return SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("The JVM has no default SSL context", e);
        }
    }
}
