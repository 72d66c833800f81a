/*
 * Reads two experimental feature flags from system properties. Each flag sits in its own nested
 * holder class, so the property is read only when that flag is first used. Only safe-edit can be
 * changed later.
 */
package com.torrotix.ds;

public final class Features {
    private static final class Comm2017EnabledLazyInitializer {
        /**
         * Read once, the first time isComm2017Enabled is called. A property that is missing or not
         * "true" gives false.
         */
        static final boolean enabled =
            Boolean.parseBoolean(System.getProperty("experimental.comm2017.enabled", "false"));
    }

    private static final class SafeEditLazyInitializer {
        static boolean enabled =
            Boolean.parseBoolean(System.getProperty("experimental.safeEdit.enabled", "false"));
    }

    public static boolean isComm2017Enabled() {
        return Comm2017EnabledLazyInitializer.enabled;
    }

    public static boolean isSafeEditEnabled() {
        return SafeEditLazyInitializer.enabled;
    }

    public static void setSafeEditEnabled(boolean enabled) {
        // Overwrites whatever value came from the system property.
        SafeEditLazyInitializer.enabled = enabled;
    }

    private Features() {
    }
}
