/*
 * Base for one-way algorithms. Decoding is declared unsupported and always throws. Random salts
 * are drawn from a SecureRandom held here, which must be set before any salt is requested.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.crypto.algs.AbstractCryptStringAlgorithm;
import com.torrotix.integration.origami.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Algorithms that use salt hashes will implement this abstract class
 * 
 */
@BridgeMethodsAdded
public abstract class AbstractHashAlgorithm
    extends AbstractCryptStringAlgorithm 
    implements CryptStringAlgorithm {

    
    /**
     * Sizes are in bytes despite the bit names: 16 for 128 bits, 20 for 160, 32 for 256 and 64 for
     * 512.
     */
    protected static int SALT_128_bit = 128/Byte.SIZE;
    protected static int SALT_160_bit = 160/Byte.SIZE;
    protected static int SALT_256_bit = 2 * SALT_128_bit;
    protected static int SALT_512_bit = 2 * SALT_256_bit;

    
    private SecureRandom secureRandom = null;
    
    public final boolean isDecodeSupported() {
        return false;
    }

    public final String decode(String encoded)
        throws GeneralSecurityException {
        
        // The exception is unchecked rather than a GeneralSecurityException, so callers are
        // expected to check isDecodeSupported first.
        throw new UnsupportedOperationException(
                "It is not possible to reverse a secure hash");
    }
    
    /**
     * Returns a random salt of the given length in bytes.
     */
    protected byte[] randomSalt(int bytesLen) {
        // Uses whatever was passed to setSecureRandom; no default generator is created here, so it
        // must be set before encoding.
        SecureRandom sr = getSecureRandom();
        byte[] salt = new byte[bytesLen];
        sr.nextBytes(salt);
        return salt;
    }
    
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }
}
