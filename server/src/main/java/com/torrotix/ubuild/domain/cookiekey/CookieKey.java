/*
 * Wraps a symmetric key as a Base64 string so it can be persisted as text. Built from a Key, it
 * Base64-encodes the key's encoded bytes. getKey decodes that string back into raw bytes and wraps
 * them in a SecretKeySpec tagged as AES.
 */
package com.torrotix.ubuild.domain.cookiekey;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds a persisted AES key, stored Base64-encoded.
 * There can only be one in the database,
 * and this is enforced on insert.
 */
public class CookieKey extends AbstractPersistent implements Serializable {
    
    /**
     * Serial version UID variable for the Serializable interface
     */
    private static final long serialVersionUID = 1L;
    
    public static final String ENCODING = "UTF-8";
    public static final String AES_ALGORIGTHM = "AES";
    
    /**
     * The only state. Both constructors reject null and no setter exists, so after construction it
     * is always non-null.
     */
    private String keyString = null;
    
    
    // ================================================================
    /**
     * Constructor.
     */
    public CookieKey(String keyString) {
        if (keyString == null) {
            throw new IllegalArgumentException("KeyString cannot be null!");
        }
        this.keyString = keyString;
    }
    
    
    // ================================================================
    /**
     * Constructor.
     */
    public CookieKey(Key key) {
        if (key == null) {
            throw new IllegalArgumentException("Key value cannot be null!");
        }
        try {
            // Base64 output is pure ASCII, so converting it to a String with UTF-8 loses nothing.
            this.keyString = new String(
                    Base64.encodeBase64(key.getEncoded()), ENCODING);
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(ENCODING + " is not supported", e);
        }
    }

    public String getKeyString() {
        return keyString;
    }

    public Key getKey() {
        Key result = null;
        
        if (keyString != null) {
            byte[] decodedBytes; 
            try {
                // UTF8 is an accepted alias of the UTF-8 charset, matching the encoding used when
                // the string was built.
                final byte[] bytesToDecode = keyString.getBytes("UTF8");
                decodedBytes = Base64.decodeBase64(bytesToDecode);
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF8 encoding not supported", e);
            }
            // The algorithm name is always AES, regardless of the algorithm of the Key passed to
            // the constructor. SecretKeySpec rejects an empty byte array with
            // IllegalArgumentException.
            result = new SecretKeySpec(decodedBytes, AES_ALGORIGTHM);
        }
        
        return result;
    }
}
