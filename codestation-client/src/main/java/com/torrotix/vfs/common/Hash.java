package com.torrotix.vfs.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * A content digest: the name of its algorithm and its bytes. Its text form is the algorithm with
 * the upper-case hex value in braces, e.g. {@code SHA-256{9F86D0...}}.
 */
public class Hash {
    private final String algorithm;
    private final byte[] bytes;

    public Hash(String algorithm, byte[] bytes) {
        this.algorithm = algorithm;
        this.bytes = bytes.clone();
    }

    /**
     * @param value the digest written in {@code encoding}: "base64", or else hex
     */
    public Hash(String algorithm, String value, String encoding) {
        this(algorithm, decode(value, encoding));
    }

    private static byte[] decode(String value, String encoding) {
        if ("base64".equalsIgnoreCase(encoding)) {
            return Base64.decodeBase64(value);
        }
        try {
            return Hex.decodeHex(value.toCharArray());
        }
        catch (DecoderException e) {
            throw new IllegalArgumentException("Not a hex digest: " + value, e);
        }
    }

    /**
     * Reads the text form written by {@link #toString()}.
     */
    public static Hash hashForString(String text) {
        int open = text.indexOf('{');
        if (open < 1 || !text.endsWith("}")) {
            throw new IllegalArgumentException("Not a hash: " + text);
        }
        return new Hash(text.substring(0, open), text.substring(open + 1, text.length() - 1), "hex");
    }

    /**
     * Digests the stream to its end; the caller closes it.
     */
    public static Hash hashForInputStream(InputStream in, String algorithm) throws IOException {
        return hashesForInputStream(in, algorithm).get(0);
    }

    /**
     * One hash per algorithm, in the order given, from a single read of the file.
     */
    public static List<Hash> hashesForFile(File file, String... algorithms) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return hashesForInputStream(in, algorithms);
        }
        finally {
            in.close();
        }
    }

    private static List<Hash> hashesForInputStream(InputStream in, String... algorithms)
    throws IOException {
        List<MessageDigest> digests = new ArrayList<MessageDigest>();
        try {
            for (String algorithm : algorithms) {
                digests.add(MessageDigest.getInstance(algorithm));
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            for (MessageDigest digest : digests) {
                digest.update(buffer, 0, count);
            }
        }
        List<Hash> result = new ArrayList<Hash>();
        for (MessageDigest digest : digests) {
            result.add(new Hash(digest.getAlgorithm(), digest.digest()));
        }
        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * @return the digest in upper-case hex
     */
    public String getValue() {
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    @Override
    public String toString() {
        return algorithm + "{" + getValue() + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Hash && algorithm.equalsIgnoreCase(((Hash) o).algorithm)
                && Arrays.equals(bytes, ((Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
