package com.torrotix.integration.origami.commons.util;

import org.apache.commons.codec.binary.Base64;
import com.torrotix.integration.origami.commons.util.crypto.SecureRandomHelper;
import com.torrotix.integration.origami.commons.util.lazy.LazyFinalReference;
import com.torrotix.integration.origami.commons.util.lazy.SafeLazyFinalReference;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Makes two kinds of ID: random alphanumeric strings, and MD5-derived strings mixed with a
 * caller-supplied modifier.
 */
public class UniqueIDGenerator {
    /**
     * How long an ID is.
     */
    public static final int ID_LENGTH = 20;

    /**
     * A list of allowed characters for IDs. Basically all alphanumeric characters.
     */
    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * Secure random number generator.
     */
    private static final SecureRandom random = SecureRandomHelper.getSecureRandom();
    
    /**
     * An encoder to make non-printable IDs printable.
     */
    private static final LazyFinalReference<Base64> encoder = new SafeLazyFinalReference<Base64>() {
        protected Base64 initialValue() {
            return new Base64();
        }
    };

    /**
     * The MD5 algorithm used to secure IDs so they cannot be guessed.
     */
    private static final LazyFinalReference<MessageDigest> messageDigest = new SafeLazyFinalReference<MessageDigest>() {
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    };
    
    /**
     * @return the next unique ID.
     */
    public static String getNextID() {
        return getNextID(ID_LENGTH);
    }
    
    /**
     * @return the next unique ID.
     * @param idLength the length of the ID to be created.
     */
    public static synchronized String getNextID(int idLength) {
        // A negative idLength throws NegativeArraySizeException and zero returns an empty string.
        // The class-wide lock serializes all callers.
        char[] buffer = new char[idLength];
        for (int i = 0; i < buffer.length; i++) {
            // nextInt(62) picks each of the 62 characters evenly. The default 20 characters give
            // about 119 bits (20 x 5.95).
            buffer[i] = ID_CHARS.charAt(random.nextInt(ID_CHARS.length()));
        }

        return new String(buffer);
    }

    /**
     * @return the next unique secure (can't be guessed) ID.
     * @param modifier a keyword to include in the hashing process. Basically a secret.
     * @throws NoSuchAlgorithmException when the Message Digest Algorithm is not found.
     */
    public static String getNextSecureID(String modifier) throws NoSuchAlgorithmException {
        return getNextSecureID(ID_LENGTH, modifier);
    }
    
    /**
     * @return the next unique secure (can't be guessed) ID.
     * @param idLength the length of the ID to be created.
     * @param modifier a keyword to include in the hashing process. Basically a secret.
     * @throws NoSuchAlgorithmException when the Message Digest Algorithm is not found.
     */
    public static String getNextSecureID(int idLength, String modifier) throws NoSuchAlgorithmException {
        if (messageDigest == null) {
            throw new NoSuchAlgorithmException("MD5 algorithm not found");
        }
        
        // idLength only sets the length of this random input. The result is always built from a
        // 16-byte MD5 digest.
        MessageDigest md = messageDigest.get();
        byte[] test;
        synchronized (md) {
            test = md.digest(getNextID(idLength).getBytes());
        
            // The first digest's bytes are decoded as ISO-8859-1, one character per byte, before the
            // modifier is appended. A null modifier appends the text null.
            test = md.digest((new String(test, StandardCharsets.ISO_8859_1) + modifier).getBytes());
        }
        
        // These are the raw digest bytes read as characters, often unprintable.
        // getNextPrintableSecureID Base64-encodes them.
        return new String(test, StandardCharsets.ISO_8859_1);
    }
    
    /**
     * @return a unique secure ID that can be printed.
     * @param modifier a string added in to make hacking more difficult.
     * @throws NoSuchAlgorithmException when the Message Digest Algorithm is not found.
     */
    public static String getNextPrintableSecureID(String modifier) throws NoSuchAlgorithmException {
        String ID = getNextSecureID(modifier);

        // encode the byte stream
        String encodedID = new String(encoder.get().encode(ID.getBytes(StandardCharsets.ISO_8859_1)));
        encodedID = encodedID.substring(0, encodedID.length() - 2);

        return encodedID;
    }
}
