package com.torrotix.ubuild.runtime.scripting.helpers;

/**
 * Helps build file paths from user-given names.
 */
public class PathHelper {

    private PathHelper() {
    }

    /**
     * Makes a name usable as one file or folder name: path separators and the characters
     * Windows does not allow (: * ? " < > |), as well as control characters, become '_', and a
     * name of only dots (such as "..") is replaced, so it can not lead out of its folder.
     * For example "unit/tests: all" gives "unit_tests_ all".
     */
    public static String makeSafe(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            result.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String safe = result.toString();
        if (safe.length() > 0 && safe.replace(".", "").length() == 0) {
            safe = safe.replace('.', '_');
        }
        return safe;
    }
}
