/*
 * Shared helpers for the reversible and hash algorithm bases. They convert between strings and
 * bytes in UTF-8 or US-ASCII, Base64-encode binary values with commons-codec, and compare strings
 * through SecureEquals.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import org.apache.commons.codec.binary.Base64;
import com.torrotix.integration.origami.commons.util.crypto.SecureEquals;

import java.io.UnsupportedEncodingException;

@BridgeMethodsAdded
public abstract class AbstractCryptStringAlgorithm {

    
    protected final byte[] getUtf8Bytes(String value) {
        try {
            // Every JVM must provide UTF-8, so this catch should not run; wrapping it in an
            // unchecked exception spares callers from declaring the checked one.
            return value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is unsupported, but this is required in JVM spec", e);
        }
    }
    
    protected final String toUTF8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // Same reasoning as getUtf8Bytes: UTF-8 is always present, so reaching this branch
            // means the runtime itself is broken.
            throw new AssertionError(impossible);
        }
    }
    
    protected final char[] getAsciiChars(byte[] value) {
        try {
            // Bytes above 0x7F are not valid US-ASCII and the String decoder replaces each with
            // the Unicode replacement character instead of failing.
            char[] chars = new String(value, "US-ASCII").toCharArray();
            return chars;
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("US-ASCII is unsupported, but this is required in JVM spec", e);
        }
    }
    
    protected final String encodeBase64String(byte[] bytes) {
        // Salts, IVs, cipher bytes and hashes are sent through here so they can sit inside the
        // '|'-separated formats, since the Base64 alphabet has no '|'.
        return Base64.encodeBase64String(bytes);
    }
    
    protected final byte[] decodeBase64(String string) {
        return Base64.decodeBase64(string);
    }

    /**
     * Time safe string comparison.
     * 
     * @see com.torrotix.integration.origami.commons.util.crypto.SecureEquals#secureEquals(String, String)
     */
    protected final boolean secureEquals(String string1, String string2) {
        return SecureEquals.secureEquals(string1, string2);
    }

}
