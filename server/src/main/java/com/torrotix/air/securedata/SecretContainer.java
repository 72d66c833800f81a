package com.torrotix.air.securedata;

/**
 * Holds a secret key.
 */
public interface SecretContainer {

    /**
     * @return the secret itself (not a copy), or null if there is none
     */
    public byte[] getSecret();
}
