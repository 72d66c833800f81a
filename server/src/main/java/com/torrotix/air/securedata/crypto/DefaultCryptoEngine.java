/*
 * A singleton CryptoEngine whose one SecureRandom, created when the class loads, is returned by
 * get() to every caller; the private constructor prevents other instances.
 */
package com.torrotix.air.securedata.crypto;

import java.security.SecureRandom;

/**
 * The crypto engine of the JVM's own providers.
 */
public class DefaultCryptoEngine implements CryptoEngine {

    private static final DefaultCryptoEngine instance = new DefaultCryptoEngine();

    public static CryptoEngine get() {
        return instance;
    }

    private final SecureRandom random = new SecureRandom();

    private DefaultCryptoEngine() {
    }

    public SecureRandom getRandom() {
        return random;
    }
}
