/*
 * Builds the pieces a keystore needs without the keytool program. generateKeyPair makes a pair for
 * any JCA algorithm name. buildWithExtensions assembles a DER TBSCertificate with the Der helpers,
 * signs it with the pair's own private key and parses the result back through CertificateFactory.
 * generateKeyStore writes an empty store to disk. The three methods share no state; a caller feeds
 * the pair from the first into the second.
 */
package com.torrotix.air.keytool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Does what the JDK's keytool does for the agent: makes key pairs, self-signed X.509 v3
 * certificates and empty keystores.
 */
public class KeytoolHelper {

    /**
     * Object identifier written as the algorithm in both the TBSCertificate and the outer
     * certificate; it must agree with the Signature used below, which is why only SHA256WithRSA is
     * accepted.
     */
    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";

    public KeyPair generateKeyPair(String algorithm, int keySize) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // keySize is in the generator's own units, for example 2048 bits for RSA; a size the
        // generator rejects throws InvalidParameterException.
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }

    /**
     * @return a certificate for the distinguished name, signed by the pair's own private key
     */
    public Certificate buildWithExtensions(String dn, Date from, Date to, KeyPair pair, String signatureAlgorithm,
            List<Extension> extensions) throws GeneralSecurityException {
        // The check ignores case, as JCA algorithm names do, so "sha256withrsa" passes and reaches
        // Signature.getInstance unchanged.
        if (!"SHA256WithRSA".equalsIgnoreCase(signatureAlgorithm)) {
            throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + signatureAlgorithm);
        }
        // AlgorithmIdentifier: the OID followed by a DER NULL (tag 0x05, length 0) as its
        // parameters.
        byte[] algorithm = Der.sequence(Der.oid(SHA256_WITH_RSA), new byte[] { 0x05, 0x00 });
        byte[] name = new X500Principal(dn).getEncoded();
        ByteArrayOutputStream exts = new ByteArrayOutputStream();
        for (Extension extension : extensions) {
            Der.write(exts, extension.getEncoded());
        }
        // Fields in X.509 order: explicit [0] version 2 (meaning v3), a random non-negative serial
        // of at most 63 bits, algorithm, issuer, validity, subject, the key's SubjectPublicKeyInfo
        // and explicit [3] extensions; issuer and subject are the same name, which makes the
        // certificate self-signed.
        byte[] tbs = Der.sequence(
                Der.tlv(0xa0, Der.integer(BigInteger.valueOf(2))),
                Der.integer(new BigInteger(63, new SecureRandom())),
                algorithm,
                name,
                Der.sequence(Der.time(from), Der.time(to)),
                name,
                pair.getPublic().getEncoded(),
                Der.tlv(0xa3, Der.tlv(0x30, exts.toByteArray())));
        Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        // The signature covers exactly the tbs bytes placed in the certificate, and the outer
        // sequence repeats the same algorithm identifier, with the signature wrapped as a bit
        // string.
        byte[] cert = Der.sequence(tbs, algorithm, Der.bitString(signature.sign()));
        // Parsing back checks the encoding and yields a Certificate object; malformed DER surfaces
        // here as a CertificateException.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * @return a new empty keystore of the type, written to the file
     */
    public KeyStore generateKeyStore(File file, String type, String password)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(type);
        // Loading from a null stream creates an empty keystore; a null password throws
        // NullPointerException at toCharArray.
        keyStore.load(null, password.toCharArray());
        // The absolute path is taken first so that a bare file name still has a parent directory;
        // a failed mkdirs is not checked and shows up when the file is opened.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Replaces any existing file; the stream is closed in finally even if store throws, which
        // can leave a partial file behind.
        OutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, password.toCharArray());
        }
        finally {
            out.close();
        }
        return keyStore;
    }
}
