/*
 * Base class for reversible string algorithms. Validation decodes the stored cipher text and
 * compares the result with the candidate plain text, so it works for any subclass whose decode
 * returns the original. Decoding is declared supported, and re-encoding is never requested unless
 * a subclass overrides that. An optional SecureRandom is kept here for subclasses to fetch when
 * they set up their ciphers.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.crypto.SecureEquals;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Abstract base class to simplify implementation of
 * {@link com.torrotix.integration.origami.commons.util.crypto.algs.CryptStringAlgorithm} 
 */
@BridgeMethodsAdded
public abstract class AbstractCryptAlgorithm
    extends AbstractCryptStringAlgorithm
    implements CryptStringAlgorithm {

    /**
     * Stays null until setSecureRandom is called; subclasses read it through getSecureRandom on
     * each encode and decode.
     */
    private SecureRandom secureRandom = null;
    
    public final boolean validate(String plainText, String cipherText)
        throws GeneralSecurityException {
        
        // Any exception from the subclass's decode, such as a missing key or malformed text,
        // reaches the caller instead of producing false.
        return SecureEquals.secureEquals(plainText, decode(cipherText));
    }

    public final boolean isDecodeSupported() {
        return true;
    }
    
    /**
     * Should the string be re-encoded. This is false by default.
     */
    public boolean shouldReencode(String cipherText)
    throws GeneralSecurityException {
        return false;
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }
}
