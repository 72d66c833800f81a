/*
 * Keeps the agent's certificate and private key in a password-protected JKS file, with key entries
 * under one alias derived from the subject prefix. Every read reloads the file, and every write
 * reloads, changes and rewrites it, so no in-memory state carries over between calls. Lookups by
 * endpoint id return null unless the stored certificate's subject yields that id. A changed id
 * therefore looks like an empty store and leads callers to generate a new self-signed certificate.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.keytool.Extension;
import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

public class CertificateStore {

    /**
     * Logger.
     */
    private static final Logger log =
        Logger.getLogger(CertificateStore.class);


    private File file;

    /**
     * Protects both the file and the private key entry.
     */
    private String password;

    private KeyStore keyStore;

    /**
     * Forms the key-entry alias (prefix plus "-id") and the subject "CN=prefix-endpointId"; the
     * two-argument constructor uses "ucd-agent".
     */
    private String certSubjectPrefix;


    public CertificateStore(File file, String password) {
        this(file, password, "ucd-agent");
    }


    public CertificateStore(File file, String password, String certSubjectPrefix) {
        file.getClass();
        password.getClass();

        this.file = file;
        this.password = password;
        this.certSubjectPrefix = certSubjectPrefix;
    }


    public X509Certificate getCertificate(String endpointId)
            throws GeneralSecurityException, IOException {
        endpointId.getClass();

        loadKeyStore();

        // Read under the fixed alias, so this finds the certificate of the last key entry stored;
        // entries made by addCertificate use their CN as alias and are not read here.
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(getCertificateId());
        if (certificate == null) {
            return null;
        }

        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        if (!endpointId.equals(helper.getEndpointID(certSubjectPrefix))) {
            // agent id has changed, so this certificate should no longer be used
            return null;
        }

        return certificate;
    }


    public void addCertificate(X509Certificate certificate)
            throws GeneralSecurityException, IOException {
        certificate.getClass();

        String cn = new X509CertificateHelper(certificate).getCN();

        loadKeyStore();
        // A certificate-only entry keyed by CN, separate from the key entry the other methods use.
        keyStore.setCertificateEntry(cn, certificate);
        saveKeyStore();
    }


    public void addCertificateKeyPair(CertificateKeyPair certificateKeyPair)
            throws GeneralSecurityException, IOException {

        PrivateKey privateKey = certificateKeyPair.getKeyPair().getPrivate();
        X509Certificate certificate = certificateKeyPair.getCertificate();
        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        String endpointId = helper.getEndpointID(certSubjectPrefix);

        // Rejected before the file is read or written.
        if (endpointId == null) {
            throw new IllegalArgumentException(String.format(
                "invalid agent certificate: cn=%s, fingerprint=%s",
                helper.getCN(),
                helper.getSHA256Fingerprint()));
        }

        loadKeyStore();
        // The alias is the same for every endpoint, so this replaces any key entry already stored;
        // the private key is protected with the store password.
        keyStore.setKeyEntry(getCertificateId(), privateKey, password.toCharArray(),
                new Certificate[] { certificate });
        saveKeyStore();
    }


    public CertificateKeyPair getCertificateKeyPair(String endpointId)
            throws GeneralSecurityException, IOException {
        endpointId.getClass();

        loadKeyStore();
        Key key = keyStore.getKey(getCertificateId(), password.toCharArray());
        // Each missing or wrongly typed piece gives null rather than an exception.
        if (key == null) {
            return null;
        }
        if (!(key instanceof PrivateKey)) {
            return null;
        }

        Certificate cert = keyStore.getCertificate(getCertificateId());
        if (cert == null) {
            return null;
        }
        if (!(cert instanceof X509Certificate)) {
            return null;
        }

        X509CertificateHelper helper =
            new X509CertificateHelper((X509Certificate) cert);
        if (!endpointId.equals(helper.getEndpointID(certSubjectPrefix))) {
            // agent id has changed, so this certificate should no longer be used
            return null;
        }

        // The public key is taken from the certificate itself, so the CertificateKeyPair
        // constructor's key match holds.
        KeyPair keyPair = new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        return new CertificateKeyPair((X509Certificate) cert, keyPair);
    }


    public CertificateKeyPair generateSelfSignedCertificate(String endpointId)
            throws GeneralSecurityException, IOException {
        endpointId.getClass();

        KeytoolHelper kh = new KeytoolHelper();
        // A fresh 2048-bit RSA pair on each call, so the stored private key is replaced as well.
        KeyPair keyPair = kh.generateKeyPair("RSA", 2048);
        return generateSelfSignedCertificate(endpointId, keyPair);
    }


    public CertificateKeyPair generateSelfSignedCertificate(String endpointId, KeyPair keyPair)
            throws GeneralSecurityException, IOException {
        endpointId.getClass();

        KeytoolHelper kh = new KeytoolHelper();

        long now = System.currentTimeMillis();
        // The same window as the protocol's certificate: five minutes back, then 630,720,000,000
        // ms forward.
        long begin = now - (1000L * 60L * 5L);
        long end = begin + (1000L * 60L * 60L * 24L * 365L * 20L);

        Extension subjectKeyIdentifier = new Extension(keyPair.getPublic(), false);
        subjectKeyIdentifier.SetExtensionIdentifierAsSubjectKey();

        X509Certificate certificate = (X509Certificate) kh.buildWithExtensions(
            getCertificateSubject(endpointId),
            new Date(begin),
            new Date(end),
            keyPair,
            "SHA256WithRSA",
            Collections.singletonList(subjectKeyIdentifier));

        CertificateKeyPair certPair = new CertificateKeyPair(certificate, keyPair);
        // Stored before returning, so getCertificate and getCertificateKeyPair find it right away.
        addCertificateKeyPair(certPair);
        return certPair;
    }


    private void loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");

        try {
            // A missing file is not an error: an empty store is used instead, and the file is
            // written only on the next save.
            FileInputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, password.toCharArray());
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // Other load failures, such as a wrong password, are not caught and propagate to the
            // caller.
            keyStore.load(null, password.toCharArray());
            if (log.isDebugEnabled()) {
                log.debug("Certificate store file not found: " + file.getAbsolutePath(), e);
            }
        }

        // Assigned only after a successful load, so a failed load leaves the previous store in
        // place.
        this.keyStore = keyStore;
    }


    private void saveKeyStore() throws GeneralSecurityException, IOException {
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name, which needs no directories.
        if (parent != null) {
            IO.mkdirs(parent);
        }

        // Overwrites the whole file with the current store.
        FileOutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, password.toCharArray());
        }
        finally {
            out.close();
        }
    }


    private String getCertificateId() {
        return certSubjectPrefix + "-id";
    }


    private String getCertificateSubject(String endpointId) {
        return "CN=" + certSubjectPrefix + "-" + endpointId;
    }
}
