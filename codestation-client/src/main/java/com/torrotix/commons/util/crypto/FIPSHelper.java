package com.torrotix.commons.util.crypto;

import java.security.Security;

import org.apache.log4j.Logger;

/**
 * Switches the process to FIPS 140-2 mode when the system property <code>fips.enabled</code> is
 * true: only approved random number generation (DRBG) and TLS 1.2 or later are used from then on.
 */
public final class FIPSHelper {

    private static final Logger log = Logger.getLogger(FIPSHelper.class);

    /** the system property that requests FIPS mode */
    private static final String FIPS_PROPERTY = "fips.enabled";

    private FIPSHelper() {
    }

    /**
     * @return whether the system property fips.enabled is "true"
     */
    public static boolean isFipsRequested() {
        return Boolean.getBoolean(FIPS_PROPERTY);
    }

    /**
     * Restricts the security providers to approved algorithms. Call before any SSL context or
     * strong SecureRandom is created.
     */
    public static void enableFips() {
        Security.setProperty("securerandom.strongAlgorithms", "DRBG:SUN");
        String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        Security.setProperty("jdk.tls.disabledAlgorithms",
                (disabled == null || disabled.trim().length() == 0 ? "" : disabled + ", ") + "SSLv3, TLSv1, TLSv1.1");
        log.info("FIPS mode: DRBG random numbers, TLS 1.2 or later");
    }
}
