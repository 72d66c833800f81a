/*
 * Encrypts strings with a JCE Cipher named by defaultAlg and the key stored under defaultKeyName,
 * producing "alg|keyName|iv64|enc64". Decode splits those four fields and uses the algorithm and
 * key named in the text itself, not the defaults. Values written under an earlier key or algorithm
 * therefore still decode as long as that key remains in the map. Ciphers are cached per thread and
 * per algorithm string, so a single Cipher instance is never shared between threads.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Symmetric encryption algorithm using a configurable cipher and
 * a set of named keys.
 * 
 * Binary output is encoded with base64.
 */
@BridgeMethodsAdded
public class Crypt1Alg
    extends AbstractCryptAlgorithm
    implements CryptStringAlgorithm {

    private static final Logger log = Logger.getLogger(Crypt1Alg.class);
    
    /**
     * Lazily filled by getCipher: each thread gets its own map from algorithm string to Cipher
     * instance.
     */
    final ThreadLocal<Map<String, Cipher>> cipher;
    final String defaultKeyName;
    final String defaultAlg;
    final Map<String, SecretKey> keysByName;
    
    
    public Crypt1Alg(String defaultKeyName, String defaultAlg, 
            Map<String, SecretKey> keys) {

        this.defaultKeyName = defaultKeyName;
        this.defaultAlg = defaultAlg;
        // Copying before wrapping keeps later changes to the caller's map from affecting this
        // instance.
        this.keysByName = Collections.unmodifiableMap(new HashMap<String, SecretKey>(keys));
        this.cipher = new ThreadLocal<Map<String, Cipher>>();
    }
    
    public String getAlgPrefix() {
        return "crypt_v1";
    }
    
    public boolean isSupported() {
        return true;
    }

    /**
     * Return value is in form explicitalg|key-name|iv64|enc64
     */
    public String encode(String value) throws GeneralSecurityException {
        // UTF-8 here matches toUTF8String in decode, so any Java string round-trips.
        byte[] data = getUtf8Bytes(value);
        SecretKey key = keysByName.get(defaultKeyName);
        // A missing default key is treated as a configuration error and raised as an unchecked
        // exception, not a GeneralSecurityException.
        if (key == null) {
            throw new IllegalStateException("Did not find encoding key for name " + 
                    defaultKeyName);
        }
        
        Cipher cipher = getCipher(defaultAlg);
        SecureRandom sr = getSecureRandom();
        // No IV is passed, so for modes that need one the provider generates a fresh IV from sr.
        // init also resets the cached cipher, which is what makes reusing it safe.
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
        // For modes without an IV this is null and becomes an empty third field; a 16-byte IV
        // becomes a 24-character Base64 field.
        byte[] iv = cipher.getIV();
        byte[] finalBytes = cipher.doFinal(data);
        
        return String.format("%s|%s|%s|%s",
                defaultAlg,
                defaultKeyName,
                (iv == null ? "" : encodeBase64String(iv)),
                encodeBase64String(finalBytes));
    }
    
    /**
     * Encoded data is in format explicitalg|key-name|iv64|enc64
     */
    public String decode(String encoded) throws GeneralSecurityException {
        // Empty fields are kept, so "A|k1||X" gives ["A","k1","","X"] and an empty IV field shows
        // up at index 2.
        List<String> parts = split(encoded);
        assert(parts.size() == 4);
        String alg = parts.get(0);
        String keyName = parts.get(1);
        String iv64 = parts.get(2);
        String cipher64 = parts.get(3);
        
        IvParameterSpec ivspec = null;
        // An empty IV field means the value was encrypted without an IV, so ivspec stays null and
        // the cipher is initialised without parameters.
        if (iv64.length() > 0) {
            byte[] iv = decodeBase64(iv64);
            ivspec = new IvParameterSpec(iv);
        }
        
        byte[] data = decodeBase64(cipher64);

        SecretKey key = keysByName.get(keyName);
        // An exact match wins; otherwise a lowercase lookup is tried, so a stored name "Prod"
        // finds the key "prod" when no "Prod" entry exists.
        if (key == null) {
            key = keysByName.get(keyName.toLowerCase());
        }
        if (key == null) {
            log.error("Did not find any decoding key for name " + 
                    keyName);
            // The key name goes only to the log; the thrown exception carries a generic message.
            throw new InvalidKeyException("Could not find key");
        }
        
        // The algorithm comes from the encoded text, so text produced under a different defaultAlg
        // still decodes.
        Cipher cipher = getCipher(alg);
        SecureRandom sr = getSecureRandom();
        cipher.init(Cipher.DECRYPT_MODE, key, ivspec, sr);
        byte[] finalBytes = cipher.doFinal(data);
        
        return toUTF8String(finalBytes);
    }

    private Cipher getCipher(String alg)
        throws GeneralSecurityException {
        
        Map<String, Cipher> map = cipher.get();
        if (map == null) {
            map = new HashMap<String, Cipher>(4);
            cipher.set(map);
        }
        Cipher c = map.get(alg);
        if (c == null) {
            // Unknown transformation names make getInstance throw before anything is cached, so a
            // bad name is retried on the next call.
            c = Cipher.getInstance(alg);
            map.put(alg, c);
        }
        return c;
    }
    
    private List<String> split(String toSplit) {
        List<String> parts = new ArrayList<String>();
        int curStartIndex = 0;
        int curEndIndex = 0;
        // Scans for each '|' from the previous one; unlike String.split, trailing empty fields are
        // preserved. For example, "a|b|" yields ["a","b",""] and "x" yields ["x"].
        while ((curEndIndex = toSplit.indexOf('|', curStartIndex)) != -1) {
            parts.add(toSplit.substring(curStartIndex, curEndIndex));
            curStartIndex = curEndIndex + 1;
        }
        // Needs to do last piece outside of loop
        parts.add(toSplit.substring(curStartIndex));
        return parts;
    }
}
