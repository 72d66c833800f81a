package com.torrotix.integration.origami.commons.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps, in memory, the certificate chains peers presented, and trusts a chain by adding its first
 * certificate to a keystore file as a trusted certificate under the given alias.
 */
public class KeyStoreX509CertStore implements X509CertStore {

    private static final Logger log = Logger.getLogger(KeyStoreX509CertStore.class);

    private final File keystoreFile;
    private final String keystorePassword;
    private final Set<StoredX509Cert> trustedCerts = new LinkedHashSet<StoredX509Cert>();
    private final Set<StoredX509Cert> untrustedCerts = new LinkedHashSet<StoredX509Cert>();

    /**
     * @param keystorePassword the password of the keystore, in plain text
     */
    public KeyStoreX509CertStore(File keystoreFile, String keystorePassword) {
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
    }

    public synchronized StoredX509Cert[] getStoredTrustedCerts() {
        return trustedCerts.toArray(new StoredX509Cert[trustedCerts.size()]);
    }

    public synchronized StoredX509Cert[] getStoredUntrustedCerts() {
        return untrustedCerts.toArray(new StoredX509Cert[untrustedCerts.size()]);
    }

    public synchronized void removeUntrustedCert(StoredX509Cert untrustedCert) {
        untrustedCerts.remove(untrustedCert);
    }

    /**
     * @param comment the alias of the new entry, which must not name an entry of the keystore yet
     */
    public synchronized void trustCert(StoredX509Cert cert, String comment) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keystoreFile);
        try {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        finally {
            in.close();
        }
        if (keyStore.containsAlias(comment)) {
            throw new KeyStoreException("The keystore holds an entry '" + comment + "' already");
        }
        keyStore.setCertificateEntry(comment, cert.getCertificates()[0]);
        OutputStream out = new FileOutputStream(keystoreFile);
        try {
            keyStore.store(out, keystorePassword.toCharArray());
        }
        finally {
            out.close();
        }
        log.info("Trusted certificate " + cert + " as '" + comment + "' in " + keystoreFile);
        store(cert, true);
    }

    public synchronized void store(StoredX509Cert storedCert, boolean trusted) {
        if (trusted) {
            untrustedCerts.remove(storedCert);
            trustedCerts.add(storedCert);
        }
        else {
            untrustedCerts.add(storedCert);
        }
    }
}
