package com.torrotix.air.securedata;

import com.torrotix.air.securedata.crypto.DefaultCryptoEngine;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and authenticates the body of an envelope with a shared secret: AES-256/GCM under
 * the SHA-256 hash of the secret, the body becoming a random 12 byte nonce followed by the
 * cipher text and tag. Decoding a body that was changed, or encoded with another secret, fails.
 */
public class EnvelopeCodec {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Builds an EnvelopeCodec.
     */
    public static class Builder {
        private SecretContainer secret;

        public Builder setSecret(SecretContainer secret) {
            this.secret = secret;
            return this;
        }

        /**
         * @throws IllegalStateException if no secret is set
         */
        public EnvelopeCodec build() {
            if (secret == null || secret.getSecret() == null) {
                throw new IllegalStateException("An envelope codec needs a secret");
            }
            return new EnvelopeCodec(secret);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final SecretContainer secret;

    private EnvelopeCodec(SecretContainer secret) {
        this.secret = secret;
    }

    public void encodeBody(Envelope envelope) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        SecureRandom random = DefaultCryptoEngine.get().getRandom();
        random.nextBytes(nonce);
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, nonce);
        byte[] sealed = cipher.doFinal(envelope.getBody());
        envelope.setBody(ByteBuffer.allocate(NONCE_LENGTH + sealed.length).put(nonce).put(sealed).array());
    }

    /**
     * @throws GeneralSecurityException if the body is not one this codec's secret encoded
     */
    public void decodeBody(Envelope envelope) throws GeneralSecurityException {
        byte[] body = envelope.getBody();
        if (body == null || body.length < NONCE_LENGTH) {
            throw new GeneralSecurityException("Envelope body too short");
        }
        byte[] nonce = new byte[NONCE_LENGTH];
        System.arraycopy(body, 0, nonce, 0, NONCE_LENGTH);
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, nonce);
        envelope.setBody(cipher.doFinal(body, NONCE_LENGTH, body.length - NONCE_LENGTH));
    }

    private Cipher getCipher(int mode, byte[] nonce) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getSecret());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}
