package com.torrotix.commons.util.crypto;

import org.apache.log4j.Logger;

/**
 * Switches the process to FIPS 140-2 mode when the system property <code>fips.enabled</code> is
 * true.
 */
public final class FIPSHelper {

    private static final Logger log = Logger.getLogger(FIPSHelper.class);

    /** the system property that requests FIPS mode */
    private static final String FIPS_PROPERTY = "fips.enabled";

    /** the JSSE switch of JVMs that ship a FIPS certified provider */
    private static final String JSSE_FIPS_PROPERTY = "com.ibm.jsse2.usefipsprovider";

    private FIPSHelper() {
    }

    /**
     * @return whether the system property fips.enabled is "true"
     */
    public static boolean isFipsRequested() {
        return Boolean.getBoolean(FIPS_PROPERTY);
    }

    /**
     * Makes JSSE use the JVM's FIPS certified provider. Call before any SSL context is created.
     */
    public static void enableFips() {
        System.setProperty(JSSE_FIPS_PROPERTY, "true");
        log.info("FIPS mode requested for JSSE");
    }
}
