package com.torrotix.shell;

import java.util.Locale;

/**
 * Tells the operating system family this process runs on.
 */
public final class Os {

    private Os() {
    }

    /**
     * @param family "windows", "mac" or "unix" (any system with ':' as path separator)
     */
    public static boolean isFamily(String family) {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if ("windows".equals(family)) {
            return osName.contains("windows");
        }
        if ("mac".equals(family)) {
            return osName.contains("mac");
        }
        if ("unix".equals(family)) {
            return ":".equals(System.getProperty("path.separator"));
        }
        return false;
    }
}
