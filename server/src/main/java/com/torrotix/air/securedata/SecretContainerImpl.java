package com.torrotix.air.securedata;

/**
 * Holds a secret key given to it.
 */
public class SecretContainerImpl implements SecretContainer {

    private final byte[] secret;

    /**
     * @param secret the secret, or null if there is none
     */
    public SecretContainerImpl(byte[] secret) {
        this.secret = secret;
    }

    public byte[] getSecret() {
        return secret;
    }
}
