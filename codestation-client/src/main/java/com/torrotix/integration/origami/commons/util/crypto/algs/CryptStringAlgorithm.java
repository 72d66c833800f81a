package com.torrotix.integration.origami.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * An algorithm that encodes strings, either by reversible
 * encryption or by a one-way hash.
 */
@BridgeMethodsAdded
public interface CryptStringAlgorithm {
    
    /**
     * Short name identifying the algorithm, such as "crypt_v1", "plain", "pbkdf2" or "never".
     */
    String getAlgPrefix();
    
    boolean isSupported();

    /**
     * This should not fail so long the algorithm is supported.
     */
    String encode(String value)
        throws GeneralSecurityException;

    /**
     * False for one-way hashes, whose decode throws UnsupportedOperationException.
     */
    boolean isDecodeSupported();

    /**
     * @return The decoded text
     */
    String decode(String encoded)
        throws GeneralSecurityException;

    /**
     * True when cipherText is what plainText encodes to. Hashes re-derive the value instead of
     * decoding it.
     */
    boolean validate(String plainText, String cipherText)
        throws GeneralSecurityException;
    
    /**
     * Whether this entry should be re-encoded to boost security.
     */
    boolean shouldReencode(String cipherText)
        throws GeneralSecurityException;

    /**
     * Optionally provide secure random for implementations that
     * use salt or generate nonce.
     */
    SecureRandom getSecureRandom();
    
    void setSecureRandom(SecureRandom secureRandom);
}
