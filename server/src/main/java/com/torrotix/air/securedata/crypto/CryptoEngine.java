package com.torrotix.air.securedata.crypto;

import java.security.SecureRandom;

/**
 * Gives the cryptographic services of the process.
 */
public interface CryptoEngine {

    /**
     * @return a strong source of random bytes (for keys and nonces)
     */
    public SecureRandom getRandom();
}
