package com.torrotix.integration.origami.commons.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Comparisons whose time does not depend on where the values first differ, for checking secrets.
 */
public final class SecureEquals {

    private SecureEquals() {
    }

    /**
     * @return true when both are null, or both hold the same bytes
     */
    public static boolean secureEquals(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }

    /**
     * @return true when both are null, or both hold the same characters
     */
    public static boolean secureEquals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return secureEquals(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
