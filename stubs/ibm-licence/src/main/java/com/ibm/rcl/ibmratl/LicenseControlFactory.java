/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence: it reaches no licence server.
 */
package com.ibm.rcl.ibmratl;

/**
 * Entry point of the licence client.
 */
public final class LicenseControlFactory {

    private LicenseControlFactory() {
    }

    /**
     * The stand-in writes no log of its own, so there is no logging to set up.
     */
    public static void initializeRCLLogging(String configDir) throws LicenseException {
    }

    /**
     * The stand-in reads no registry settings.
     */
    public static void ignoreRegistrySettings(boolean ignore) throws LicenseException {
    }

    /**
     * Always refuses: no licence server can be reached.
     */
    public static LicenseControl getLicenseControl(String connectionString) throws LicenseException {
        throw new LicenseServerUnreachableException("No licence server can be reached at '" + connectionString + "'.");
    }

    public static License newLicense(String feature, String id, int major, int minor, int flags, int[] expiryDays)
    throws LicenseException {
        return new License(feature, id, expiryDays);
    }
}
