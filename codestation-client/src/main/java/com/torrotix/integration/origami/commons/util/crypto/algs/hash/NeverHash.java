/*
 * Algorithm under which no stored entry can ever match: encode always yields an empty string and
 * validate always returns false. shouldReencode returning false leaves such entries as they are
 * instead of upgrading them.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;

/**
 * A hash algorithm that never validates a password. Encoding
 * always yields an empty string.
 */
@BridgeMethodsAdded
public class NeverHash
    extends AbstractHashAlgorithm {

    public String getAlgPrefix() {
        return "never";
    }

    public boolean isSupported() {
        return true;
    }

    public String encode(String value)
        throws GeneralSecurityException {
        
        return "";
    }

    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        return false;
    }

    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return false;
    }

}
