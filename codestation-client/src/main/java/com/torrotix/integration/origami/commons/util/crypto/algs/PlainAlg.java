/*
 * Pass-through algorithm: encode and decode both return their input unchanged, so the inherited
 * validate compares the candidate directly with the stored value.
 */
package com.torrotix.integration.origami.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;

/**
 * A plain text algorithm. Values are passed through
 * without being encrypted.
 */
@BridgeMethodsAdded
public class PlainAlg
    extends AbstractCryptAlgorithm
    implements CryptStringAlgorithm {

    public String getAlgPrefix() {
        return "plain";
    }

    public boolean isSupported() {
        return true;
    }

    public String encode(String value) throws GeneralSecurityException {
        return value;
    }

    public String decode(String encoded) throws GeneralSecurityException {
        return encoded;
    }
}
