package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Utilities for paths.
 */
@BridgeMethodsAdded
public final class Paths {

    /**
     * Read once from system properties when the class loads, defaulting to the running platform's
     * separator.
     */
    private static final String PLATFORM_SEPARATOR = System.getProperty("com.torrotix.integration.origami.commons.util.Paths.platformSeparator", File.separator);

    private static final String PLATFORM_SEPARATOR_CHAR = System.getProperty("com.torrotix.integration.origami.commons.util.Paths.platformSeparatorChar", String.valueOf(File.separatorChar));

    /*
     * Devices files on Windows platform that do not allow file traversal.
     * This set is visible for testing.
     */
    static final Set<String> WINDOWS_DEVICE_FILES
            = new HashSet<String>(Arrays.asList("CON", "PRN", "AUX", "NUL",
                                                "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
                                                "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

// BEGIN: Methods expressly for testing that they can simulate counterpart platform
    private static String platformSeparator = PLATFORM_SEPARATOR;
    /**
     * Only the first character of the property is used.
     */
    private static char platformSeparatorChar = PLATFORM_SEPARATOR_CHAR.charAt(0);

    /**
     * Visible for testing.
     */
    static String getPlatformSeparator() {
        return platformSeparator;
    }

    /**
     * Visible for testing.
     */
    static char getPlatformSeparatorChar() {
        return platformSeparatorChar;
    }

    /**
     * Visible for testing.
     */
    static void setPlatformSeparator(String value) {
        platformSeparator = value;
    }

    /**
     * Visible for testing.
     */
    static void setPlatformSeparatorChar(char value) {
        platformSeparatorChar = value;
    }

    private static boolean isWindows() {
        // Windows behaviour follows the separator char, so tests simulate Windows by setting it to
        // '\\'. The string separator must be set to match, because isWindowsDeviceFile uses the
        // string.
        return platformSeparatorChar == '\\';
    }
// END: Methods expressly for testing that they can simulate counterpart platform

    public static String cleanSeparators(String path) {
        // change separators to /, compress multiple separators
        return path.replace('\\', '/').replaceAll("/+", "/");
    }

    /**
     * This method is deprecated and does not account for Windows Device files
     * that can result in a path traversal.  isPathSafe(String path) should be
     * used instead.
     */
    @Deprecated
    public static boolean isSafe(String path) {
        return Paths.isRelative(path)
                && !  path.startsWith("../")
                && ! path.endsWith("/..")
                && ! (path.contains("/../"))
                && !  path.equals("..");
    }

    /**
     * @return true if the path is neither an absolute Unix path nor an absolute Windows path,
     * false otherwise.
     */
    public static boolean isRelative(String path) {
        return (! Paths.isAbsoluteUnix(path)) && (! Paths.isAbsoluteWindows(path));
    }

    public static boolean isAbsoluteUnix(String path) {
        return (path.length() > 0) && (path.charAt(0) == '/');
    }

    public static boolean isAbsoluteWindows(String path) {
        boolean result = false;

        if (path.length() > 2) {
            char c0 = path.charAt(0);
            char c1 = path.charAt(1);
            char c2 = path.charAt(2);

            // && binds tighter than ||, so this accepts either a drive form like "C:\x" or a
            // leading double slash like "\\server". Both need more than two characters, so "C:"
            // alone is not absolute.
            result = (((c0 >= 'a') && (c0 <= 'z')) || ((c0 >= 'A') && (c0 <= 'Z')))
                   && (c1 == ':') && Paths.isSlash(c2) || (Paths.isSlash(c0) && Paths.isSlash(c1));
        }

        return result;
    }

    /**
     * This is the desired and recommended utility method for path validation.
     *
     * <ul>
     *   <li>For Unix, all forward slash separated tokens are examined, if any token is equal to "../", then false.</li>
     *   <li>For Window, all back slash separated tokens are examined, if any token is equal to "..\", then false.</li>
     *   <li>For Window, consider as absolute paths such as "\some\absolute\path" and "C:\some\absolute\path".</li>
     *   <li>For Window, consider "CON" and other device files as unsafe when placed at the beginning of a
     * relative path.</li>
     *   <li>For Window, detect unsafe device files in paths where device file also contains
     * extension(s) such as with "./CON.txt".</li>
     *   <li>All non-Window patters will be treated like Linux/UNIX.</li>
     * </ul>
     */
    public static boolean isPathSafe(String path) {
        // fix separators and trim the incoming path
        path = path.replace('\\', '/').trim();

        // Backslashes were already turned into '/', so these checks cover both separators.
        if (path.equals("..")            // accounts for paths that are a single parent folder navigation
                || path.startsWith("../")    // accounts for paths that start with a parent folder navigation
                || path.contains("/../")     // accounts for paths that contain excessive parent folder navigation
                || path.endsWith("/..")) {   // accounts for paths that end with a parent folder navigation
            return false;
        }

        // This also rejects "//server" shares, which start with '/' after the conversion above.
        if (path.startsWith("/")) {          // deny any form of an absolute path
            return false;
        }

        if (isWindows()) {  // perform additional checks for Windows specific file names or paths
            // Checks each segment's name, up to its first dot, against the device list.
            if (isWindowsDeviceFile(path)) {
                return false;
            }
            if (path.contains(":")) { // colons  are invalid in Window paths
                return false;
            }
            int end;
            int start = 0;
            while (start < path.length()) {
                end = path.indexOf('/', start);
                if (end == -1) {
                    end = path.length();
                }
                String name = path.substring(start, end);
                // Windows drops a trailing dot, so "dir./x" would resolve as "dir/x". A lone "."
                // is allowed.
                if (name.endsWith(".") && ! name.equals(".")) { // unquoted trailing dot is removed by Windows
                    return false;
                }
                start = end + 1;
            }
        }

        return true;
    }

    /**
     * Normalize slashes and add platform-specific prefix if needed.
     * This is useful for user-specified relative path where the Unix
     * relative style paths that might be absolute style paths on the
     * Windows platform.
     */
    public static String forceRelativePath(String path) {
        // Prefixing "./" keeps the result relative: "/etc" becomes ".//etc", then "./etc", and
        // ".\etc" on Windows.
        return fixPlatformSeparator(Paths.cleanSeparators("./" + path));
    }

    /**
     * Visible for testing.
     */
    static boolean isWindowsDeviceFile(String path) {
        // Locale.US keeps upper-casing independent of the default locale, so "con" and "Con" both
        // match the device list.
        path = fixPlatformSeparator(path).toUpperCase(Locale.US).trim();
        // detect \\.\ which represents the Windows device namespace
        if (path.startsWith(platformSeparator + platformSeparator + "." + platformSeparator)) {
            return true;
        }
        int end;
        int start = 0;
        while (start < path.length()) {
            end = path.indexOf(platformSeparator, start);
            if (end == -1) {
                end = path.length();
            }
            String name = path.substring(start, end);
            // Only the part before the first dot is compared, so "CON.txt" and "aux.tar.gz" count
            // as device files.
            int dot = name.indexOf('.');
            if (dot != -1) {
                name = name.substring(0, dot);
            }
            if (WINDOWS_DEVICE_FILES.contains(name)) {
                return true;
            }
            start = end + 1;
        }
        return false;
    }

    static String fixPlatformSeparator(String path) {
        // Converts whichever separator is foreign to the platform, e.g. "a\b" becomes "a/b" on
        // Unix.
        if (platformSeparatorChar == '/') {
            path = path.replace('\\', platformSeparatorChar);
        }
        else {
            path = path.replace('/', platformSeparatorChar);
        }
        return path;
    }

    private static boolean isSlash(char c) {
        return (c == '\\') || (c == '/');
    }

    // Prevent Instantiation
    private Paths() {
        // Throws so that even reflective instantiation fails.
        throw new IllegalArgumentException();
    }
}
