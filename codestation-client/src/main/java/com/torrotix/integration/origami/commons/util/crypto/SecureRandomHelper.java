package com.torrotix.integration.origami.commons.util.crypto;

import java.security.SecureRandom;

/**
 * Hands out seeded SecureRandom instances.
 */
public final class SecureRandomHelper {

    private SecureRandomHelper() {
    }

    /**
     * @return a new SecureRandom from the platform's strongest configured source
     */
    public static SecureRandom getSecureRandom() {
        SecureRandom random = new SecureRandom();
        // forces self-seeding now rather than on first use
        random.nextInt();
        return random;
    }
}
