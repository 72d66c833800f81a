package com.torrotix.integration.origami.commons.fileutils.digest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a class that provides a set of static utility methods for calculating
 * various digests.
 */
public final class DigestUtil {
    
    public static String getDigestFileName() {
        return ".ahs.dig";
    }
    
    /**
     * Expects the form ALGORITHM{hex}, so "MD5{abcd}" gives "MD5". Without a '{', indexOf returns
     * -1 and substring throws.
     */
    public static String parseDigestAlgorithm(String digest) {
        return digest.substring(0, digest.indexOf("{"));
    }
    
    /**
     * Takes everything after the first '{' and drops the final character, which is expected to be
     * '}'. For example, "MD5{abcd}" gives "abcd".
     */
    public static String parseDigestHex(String digest) {        
        return digest.substring(
            digest.indexOf("{") + 1, digest.length() - 1);        
    }
    
    /**
     * Returns a String value of a digest calculation performed on the content of a file.
     * Lower case alphabet characters will be used to represent [a-f] in the digest.
     * 
     * @param file file to find digest
     * @param digestAlgorithm the algorithm name.
     * @return the digest of file as a lower-case hex String
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getHexDigest(File file, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        // calculateDigestBytes closes this stream, including when reading or the algorithm lookup
        // fails.
        FileInputStream in = new FileInputStream(file);
        return new DigestUtil().calculateHexDigest(in, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on the content of a file.
     * Lower case alphabet characters will be used to represent [a-f] in the digests.
     * 
     * @param file file to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of digests of file as lower-case hex Strings
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getHexDigests(File file, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // The file is read once for all algorithms, and the calculation closes the stream.
        FileInputStream in = new FileInputStream(file);
        return new DigestUtil().calculateHexDigests(in, digestAlgorithms);
    }
    
    /**
     * Returns a String value of a digest calculation performed on a byte array.
     * Lower case alphabet characters will be used to represent [a-f] in the digest.
     * 
     * @param bytes array of bytes to find digest
     * @param digestAlgorithm the algorithm name.
     * @return the digest of the bytes as a lower-case hex String
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getHexDigest(byte[] bytes, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateHexDigest(in, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on a byte array.
     * Lower case alphabet characters will be used to represent [a-f] in the digest.
     * 
     * @param bytes array of bytes to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of digests of the bytes as lower-case hex Strings
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getHexDigests(byte[] bytes, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateHexDigests(in, digestAlgorithms);
    }
    
    /**
     * Returns a String value of a digest calculation performed on data from an InputStream.
     * Lower case alphabet characters will be used to represent [a-f] in the digest.
     * 
     * @param data an InputStream of data to find digest
     * @param digestAlgorithm the algorithm name.
     * @return the digest of the data as a lower-case hex String
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getHexDigest(InputStream data, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        // The caller's stream is read to its end and closed by this call.
        return new DigestUtil().calculateHexDigest(data, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on data from an InputStream.
     * Lower case alphabet characters will be used to represent [a-f] in the digests.
     * 
     * @param data an InputStream of data to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of digests of data as lower-case hex Strings
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getHexDigests(InputStream data, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // The caller's stream is read once to its end and closed by this call.
        return new DigestUtil().calculateHexDigests(data, digestAlgorithms);
    }
    
    /**
     * Returns a String value of a digest calculation performed on the content of a file.
     * 
     * @param file file to find digest
     * @param digestAlgorithm the algorithm name.
     * @return a base64 representation of the digest of file
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getBase64Digest(File file, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        // The stream is closed by the calculation, including on failure.
        InputStream in = new FileInputStream(file);
        return new DigestUtil().calculateBase64Digest(in, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on the content of a file.
     * 
     * @param file file to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of base64 representations of digests of file
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getBase64Digests(File file, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        InputStream in = new FileInputStream(file);
        return new DigestUtil().calculateBase64Digests(in, digestAlgorithms);
    }
    
    /**
     * Returns a String value of a digest calculation performed on a byte array.
     * 
     * @param bytes array of bytes to find digest
     * @param digestAlgorithm the algorithm name.
     * @return a base64 representation of the digest of the bytes
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getBase64Digest(byte[] bytes, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateBase64Digest(in, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on a byte array.
     * 
     * @param bytes array of bytes to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of base64 representations of digests of bytes
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getBase64Digests(byte[] bytes, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateBase64Digests(in, digestAlgorithms);
    }
    
    /**
     * Returns a String value of a digest calculation performed on data from an InputStream.
     * 
     * @param data an InputStream of data to find digest
     * @param digestAlgorithm the algorithm name.
     * @return a base64 representation of the digest of data
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static String
    getBase64Digest(InputStream data, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        return new DigestUtil().calculateBase64Digest(data, digestAlgorithm);
    }
    
    /**
     * Returns a List of String values of digest calculations performed on data from an InputStream.
     * 
     * @param data an InputStream of data to find digests
     * @param digestAlgorithms the algorithm names.
     * @return a list of base64 representation of digests of data
     * @throws NoSuchAlgorithmException 
     * @throws IOException
     */
    public static List<String>
    getBase64Digests(InputStream data, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        return new DigestUtil().calculateBase64Digests(data, digestAlgorithms);
    }
    
    /**
     * Private default constructor.
     */
    private DigestUtil() {
        // Instances are created only inside the static methods, one per call, and hold no state.
        super();
    }
    
    private String
    calculateHexDigest(InputStream in, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        return encodeHex(calculateDigestBytes(in, digestAlgorithm));
    }
    
    private List<String>
    calculateHexDigests(InputStream in, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        return encodeHex(calculateMultipleDigestBytes(in, digestAlgorithms));
    }
    
    private String
    calculateBase64Digest(InputStream in, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        return encodeBase64(calculateDigestBytes(in, digestAlgorithm));
    }
    
    private List<String>
    calculateBase64Digests(InputStream in, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        return encodeBase64(calculateMultipleDigestBytes(in, digestAlgorithms));
    }
    
    private byte[]
    calculateDigestBytes(InputStream in, String digestAlgorithm)
    throws NoSuchAlgorithmException, IOException {
        MessageDigest digest;
        try {
            // An unknown algorithm name throws before any data is read, and the finally block
            // still closes the stream.
            digest = MessageDigest.getInstance(digestAlgorithm);
            byte[] buf = new byte[4096];
            int len = 0;
            // read(byte[]) returns -1 at end of stream and never 0 for a non-empty buffer, so the
            // loop ends only at end of stream.
            while((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        // Called only after the stream is fully read, so the digest covers all of the data.
        byte[] digestBytes = digest.digest();
        
        return digestBytes;
    }
    
    private List<byte[]>
    calculateMultipleDigestBytes(InputStream in, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // One MessageDigest per algorithm, at the same index as its name.
        MessageDigest[] digests = new MessageDigest[digestAlgorithms.length];
        try {
            for (int i = 0; i < digestAlgorithms.length; i++) {
                // All algorithms are resolved before reading, so an unknown name fails without
                // consuming any data. The stream is still closed.
                digests[i] = MessageDigest.getInstance(digestAlgorithms[i]);
            }
            
            byte[] buf = new byte[4096];
            int len = 0;
            while((len = in.read(buf)) > 0) {
                // Each chunk feeds every digest, so the data is read only once however many
                // algorithms are given.
                for (int i = 0; i < digestAlgorithms.length; i++) {
                    digests[i].update(buf, 0, len);                    
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        List<byte[]> digestBytes = new ArrayList<byte[]>();
        // Results keep the order of the algorithm names. An empty name list gives an empty list
        // but still drains and closes the stream.
        for (int i = 0; i < digestAlgorithms.length; i++) {
            digestBytes.add(digests[i].digest());
        }
        
        return digestBytes;
    }
    
    private String
    encodeHex(byte[] bytes) {
        // Two lowercase hex characters per byte, so a 16-byte digest gives 32 characters.
        return String.valueOf(Hex.encodeHex(bytes));
    }
    
    private List<String>
    encodeHex(List<byte[]> bytesList) {
        List<String> encodings = new ArrayList<String>(bytesList.size());
        for (byte[] bytes : bytesList) {
            encodings.add(String.valueOf(Hex.encodeHex(bytes)));
        }
        return encodings;
    }
    
    private String
    encodeBase64(byte[] bytes) {
        try {
            byte[] base64bytes = Base64.encodeBase64(bytes);
            // Base64 output is plain ASCII, so decoding it as US-ASCII is exact. For example, 16
            // digest bytes become 24 characters ending in "==". Every JVM must support US-ASCII,
            // so the exception is not expected in practice.
            return new String(base64bytes, "US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    private List<String>
    encodeBase64(List<byte[]> bytesList) {
        try {
            List<String> encodings = new ArrayList<String>(bytesList.size());
            for (byte[] bytes : bytesList) {
                byte[] base64bytes = Base64.encodeBase64(bytes);
                // Each digest is encoded separately, in the same order as the algorithm names.
                encodings.add(new String(base64bytes, "US-ASCII"));
            }
            return encodings;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
