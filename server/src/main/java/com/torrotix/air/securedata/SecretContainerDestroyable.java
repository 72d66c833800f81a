package com.torrotix.air.securedata;

import java.util.Arrays;

/**
 * Holds a secret key (such as a session key) that can be wiped once it is no longer needed.
 * The array given is the one held, so it can be filled in place.
 */
public class SecretContainerDestroyable implements SecretContainer {

    private byte[] secret;

    public SecretContainerDestroyable(byte[] secret) {
        this.secret = secret;
    }

    /**
     * @return the secret, or null once destroyed
     */
    public byte[] getSecret() {
        return secret;
    }

    /**
     * Overwrites the secret with zeros and lets go of it.
     */
    public void destroy() {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }
    }
}
