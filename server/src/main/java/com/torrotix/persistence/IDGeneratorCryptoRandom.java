package com.torrotix.persistence;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Version 4 UUIDs from a SHA1PRNG stream seeded with the given bytes only, so the same seed gives
 * the same sequence of ids. Not thread-safe.
 */
public class IDGeneratorCryptoRandom extends IDGenerator {

    private final SecureRandom random;

    public IDGeneratorCryptoRandom(byte[] seed) {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Seeding before the first output replaces the self-seeding, making the stream repeatable.
        random.setSeed(seed);
    }

    @Override
    public UUID newID() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        long hi = 0;
        long lo = 0;
        for (int i = 0; i < 8; i++) {
            hi = (hi << 8) | (bytes[i] & 0xff);
            lo = (lo << 8) | (bytes[i + 8] & 0xff);
        }
        return new UUID(hi, lo);
    }
}
