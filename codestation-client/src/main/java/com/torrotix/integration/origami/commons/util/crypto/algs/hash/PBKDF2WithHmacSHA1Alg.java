/*
 * Hashes strings with PBKDF2-HMAC-SHA1 into "salt64|rounds|hash64". Encode draws a 20-byte random
 * salt and uses this instance's rounds and bitLen. Validate parses the stored text, re-derives
 * with its own salt, rounds and hash length, then compares the whole strings, so entries made
 * under older settings still validate. shouldReencode flags entries whose round count is below the
 * current setting. Defaults come from system properties read once at class load.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@BridgeMethodsAdded
public class PBKDF2WithHmacSHA1Alg
    extends AbstractHashAlgorithm {

    private static final int SALT_LENGTH = SALT_160_bit;
    /**
     * Read from the system property "<canonical class name>.ROUNDS"; Integer.getInteger falls back
     * to 40960 when the property is absent or not an integer.
     */
    private static final int DEFAULT_ROUNDS = Integer.getInteger(
            PBKDF2WithHmacSHA1Alg.class.getCanonicalName() + ".ROUNDS", 40 * 1024);
    /**
     * Length in bits of the derived key; the default 160 gives a 20-byte hash, which is 28 Base64
     * characters.
     */
    private static final int DEFAULT_BIT_LEN = Integer.getInteger(
            PBKDF2WithHmacSHA1Alg.class.getCanonicalName() + ".BIT_LEN", 160);
    private static final char SEPARATOR_CHAR = '|';
    private static final String KEY_ALG = "PBKDF2WithHmacSHA1";
    
    int rounds = DEFAULT_ROUNDS;
    int bitLen = DEFAULT_BIT_LEN;

    public String getAlgPrefix() {
        return "pbkdf2";
    }

    public boolean isSupported() {
        try {
            // Support is decided by whether the installed JCE providers offer the
            // PBKDF2WithHmacSHA1 factory.
            SecretKeyFactory f = getKeyFactory();
            return (f != null);
        }
        catch (NoSuchAlgorithmException e) {
            // Don't need to worry just signal that algorithm is unsupported
            return false;
        } catch (NoSuchProviderException e) {
            // Don't need to worry just signal that algorithm is unsupported
            return false;
        }
    }

    public String encode(String value)
        throws GeneralSecurityException {
        return encode0(value);
    }

    /**
     * Format is salt64|round|hash64
     */
    public boolean validate(String plainText, String cipherText)
        throws GeneralSecurityException {
        
        // For "S|40960|H": saltEnd is 1 and roundEnd is 7, so the rounds field is the substring
        // from 2 to 7, "40960", and the hash field starts at 8.
        int saltEnd = cipherText.indexOf(SEPARATOR_CHAR);
        int roundEnd = cipherText.indexOf(SEPARATOR_CHAR, saltEnd + 1);
        String salt64 = cipherText.substring(0, saltEnd);
        byte[] salt = decodeBase64(salt64);
        // Malformed input throws instead of returning false: text with no '|' makes substring(0,
        // -1) throw, and a non-numeric rounds field throws NumberFormatException.
        int rounds = Integer.valueOf(cipherText.substring(saltEnd + 1, roundEnd));
        String hash64 = cipherText.substring(roundEnd + 1);
        byte[] hash = decodeBase64(hash64); 
        // The bit length is recovered from the stored hash, for example 20 bytes gives 160 bits,
        // so changing setBitLen does not break older entries.
        int bitLen = hash.length * Byte.SIZE; 
        String encoded = encode0(salt, rounds, bitLen, plainText);
        // The salt and rounds are rebuilt from the stored values, so only the hash part can differ
        // when the plain text is wrong.
        return secureEquals(encoded, cipherText);
    }

    /**
     * Extract the number of rounds supplied in the encoded output. 
     */
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        int saltEnd = cipherText.indexOf(SEPARATOR_CHAR);
        int roundEnd = cipherText.indexOf(SEPARATOR_CHAR, saltEnd + 1);
        int rounds = Integer.valueOf(cipherText.substring(saltEnd + 1, roundEnd));
        // For example, stored rounds 20000 against a current 40960 returns true; an equal or
        // higher stored count returns false.
        return (rounds < this.rounds);
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public int getRounds() {
        return this.rounds;
    }
    
    public void setBitLen(int bitLen) {
        this.bitLen = bitLen;
    }
    
    public int getBitLen() {
        return this.bitLen;
    }

    /**
     * Output cipher text is in form salt64|round|hash64
     */
    protected String encode0(String value)
        throws GeneralSecurityException {

        String result;
        // A null value gives a null result instead of throwing.
        if (value != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            result = encode0(salt, rounds, bitLen, value);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * @see {@link #encode0(String)}
     */
    protected String encode0(byte[] salt, int rounds, int bitLen, String value)
        throws GeneralSecurityException {
        
        String result;
        if (value != null) {
            char[] data = value.toCharArray();
            // An empty string is hashed as a single NUL character, so "" and "\0" give the same
            // hash for the same salt and rounds.
            if (data.length == 0) {
                data = new char[] { '\0' };
            }
            
            SecretKeyFactory f = getKeyFactory();
            KeySpec ks = new PBEKeySpec(data, salt, rounds, bitLen);
            SecretKey s = f.generateSecret(ks);
            // The derived key holds bitLen/8 bytes, and these bytes are the stored hash.
            byte[] hash = s.getEncoded();
            // Rounds are written in decimal between the two Base64 fields, which is the layout
            // validate and shouldReencode parse.
            result = encodeBase64String(salt) + SEPARATOR_CHAR +
                    rounds + SEPARATOR_CHAR + encodeBase64String(hash);
        }
        else {
            result = null;
        }
        return result;
        
    }
    
    protected SecretKeyFactory getKeyFactory()
        throws NoSuchAlgorithmException, NoSuchProviderException {

        // A new factory is requested on every call; nothing is cached.
        return SecretKeyFactory.getInstance(KEY_ALG);
    }
}
