package com.torrotix.air.keytool;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

/**
 * An X.509 v3 certificate extension derived from a public key.
 */
public class Extension {

    private static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

    private final PublicKey key;
    private final boolean critical;
    private String oid;

    public Extension(PublicKey key, boolean critical) {
        this.key = key;
        this.critical = critical;
    }

    /**
     * Makes this the subject key identifier extension: the SHA-1 hash of the key's bits.
     */
    public void SetExtensionIdentifierAsSubjectKey() {
        this.oid = SUBJECT_KEY_IDENTIFIER;
    }

    /**
     * @return the DER form of this extension
     */
    byte[] getEncoded() throws GeneralSecurityException {
        if (oid == null) {
            throw new GeneralSecurityException("Extension identifier not set");
        }
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(Der.bitStringContent(key.getEncoded()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Der.write(out, Der.oid(oid));
        if (critical) {
            Der.write(out, Der.tlv(0x01, new byte[] { (byte) 0xff }));
        }
        Der.write(out, Der.tlv(0x04, Der.tlv(0x04, keyId)));
        return Der.tlv(0x30, out.toByteArray());
    }
}
