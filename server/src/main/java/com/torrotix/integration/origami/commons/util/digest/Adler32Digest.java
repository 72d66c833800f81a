package com.torrotix.integration.origami.commons.util.digest;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.zip.Adler32;

/**
 * A {@link java.security.MessageDigest} interface for the {@link java.util.zip.Adler32} checksum.
 */
@BridgeMethodsAdded
public class Adler32Digest extends ChecksumDigest {
    
    /**
     * This is the name reported by getAlgorithm(), and the digest is the 4-byte big-endian
     * checksum value.
     */
    protected static final String ALGORITHM = "Adler32";
    
    public Adler32Digest() {
        super(ALGORITHM, new Adler32());
    }
}
