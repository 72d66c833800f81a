package com.torrotix.persistence;

import java.util.UUID;

/**
 * Creates the UUID ids of new entities. The generator in use is replaceable.
 */
public abstract class IDGenerator {

    private static volatile IDGenerator instance = new IDGeneratorSimpleRandom();

    /**
     * @return a new id from the generator in use.
     */
    public static UUID createID() {
        return instance.newID();
    }

    public static void setInstance(IDGenerator generator) {
        instance = generator;
    }

    /**
     * The 16 bytes of a UUID given as its high and low halves, most significant byte first.
     */
    protected static byte[] toBytes(long hi, long lo) {
        byte[] result = new byte[16];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (hi >>> (56 - 8 * i));
            result[i + 8] = (byte) (lo >>> (56 - 8 * i));
        }
        return result;
    }

    public abstract UUID newID();
}
