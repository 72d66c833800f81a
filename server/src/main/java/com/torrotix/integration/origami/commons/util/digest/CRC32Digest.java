package com.torrotix.integration.origami.commons.util.digest;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.zip.CRC32;

/**
 * A {@link java.security.MessageDigest} interface for the {@link java.util.zip.CRC32} checksum.
 */
@BridgeMethodsAdded
public class CRC32Digest extends ChecksumDigest {
    
    /**
     * This is the name reported by getAlgorithm(), and the digest is the 4-byte big-endian
     * checksum value.
     */
    protected static final String ALGORITHM = "CRC32";

    public CRC32Digest() {
        super(ALGORITHM, new CRC32());
    }
}
