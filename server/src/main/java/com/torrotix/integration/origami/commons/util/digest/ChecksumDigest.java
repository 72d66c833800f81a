/*
 * Adapts a java.util.zip.Checksum to the MessageDigest API: every update feeds the checksum, and
 * digesting reads its value, resets it and returns it as bytes.
 */
package com.torrotix.integration.origami.commons.util.digest;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.security.MessageDigest;
import java.util.zip.Checksum;

/**
 * Creates a {@link java.security.MessageDigest} interface for algorithms
 * based on the default interface to Java's {@link java.util.zip.Checksum}
 * interface.
 */
@BridgeMethodsAdded
public class ChecksumDigest extends MessageDigest {
    
    private final Checksum checksum;
    
    protected ChecksumDigest(String algorithm, Checksum checksum) {
        super(algorithm);
        Check.nonBlank(algorithm, "algorithm name");
        Check.nonNull(checksum, "checksum");
        this.checksum = checksum;
    }

    @Override
    protected byte[] engineDigest() {
        // Resetting after reading follows MessageDigest, which starts a fresh calculation after
        // each digest.
        long l = checksum.getValue();
        checksum.reset();
        return longToByteArray(l);
    }

    @Override
    protected void engineReset() {
        checksum.reset();
    }

    @Override
    protected void engineUpdate(byte input) {
        checksum.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        checksum.update(input, offset, len);
    }
    
    /**
     * Returns the digest for this running calculation as a long value.
     * @return A long value.
     */
    public long digestLong() {
        // Unlike digest(), reads the value without resetting, so the calculation can continue.
        return checksum.getValue();
    }
    
    private byte[] longToByteArray(long l) {
        // Keeps only the low 32 bits, most significant byte first: 0x12345678 becomes 12 34 56 78.
        byte[] bytes = new byte[4];
        bytes[0] = getByte(l, 3);
        bytes[1] = getByte(l, 2);
        bytes[2] = getByte(l, 1);
        bytes[3] = getByte(l, 0);
        return bytes;
    }

    private byte getByte(long l, int byteOffset) {
        int bitOffset = byteOffset * 8;
        // Masks the chosen byte in place, shifts it down and casts, so the byte is taken from bits
        // 8*byteOffset upward.
        return (byte) ((l & 0xFF << bitOffset) >> bitOffset);
    }
}
