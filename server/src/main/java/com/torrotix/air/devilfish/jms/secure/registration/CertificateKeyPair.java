/*
 * Pairs an X.509 certificate with the key pair whose public key it carries and rejects mismatches
 * when it is constructed. It also turns the pair into TLS key managers: the KeyManagerFactory is
 * built on first request from an in-memory JKS store and then reused.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

public final class CertificateKeyPair {

    private final X509Certificate certificate;

    private final KeyPair keyPair;

    private KeyManagerFactory keyManagerFactory;


    public CertificateKeyPair(X509Certificate certificate, KeyPair keyPair) {
        // getClass() throws NullPointerException for a null certificate, key pair or either key.
        certificate.getClass();
        keyPair.getClass();
        keyPair.getPrivate().getClass();
        keyPair.getPublic().getClass();

        // Compares the keys with equals, so a key pair generated for another certificate fails
        // here.
        if (!keyPair.getPublic().equals(certificate.getPublicKey())) {
            throw new IllegalArgumentException(
                "KeyPair public key and certificate public key do not match.");
        }

        this.certificate = certificate;
        this.keyPair = keyPair;
    }


    public X509Certificate getCertificate() {
        return certificate;
    }


    public KeyPair getKeyPair() {
        return keyPair;
    }


    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }


    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }


    public X500Principal getSubjectPrincipal() {
        return getCertificate().getSubjectX500Principal();
    }


    public KeyManager[] getKeyManagers() {
        return getKeyManagerFactory().getKeyManagers();
    }


    /**
     * Synchronized so that two threads asking at once build only one factory.
     */
    public synchronized KeyManagerFactory getKeyManagerFactory() {
        if (keyManagerFactory == null) {
            initKeyManagerFactory();
        }

        return keyManagerFactory;
    }


    private void initKeyManagerFactory() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // Loading with a null stream creates an empty store that exists only in memory.
            ks.load(null, null);

            // the in-memory key store uses an empty password for the key entry
            char[] password = "".toCharArray();
            ks.setKeyEntry("key", getPrivateKey(), password, new Certificate[] { getCertificate() });

            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // init must get the same password the entry was stored with.
            kmf.init(ks, password);

            keyManagerFactory = kmf;
        }
        catch (Exception e) {
            // Every failure, checked ones included, becomes unchecked; keyManagerFactory stays
            // null, so the next call tries again.
            throw new RuntimeException(
                "cannot generate KeyManagerFactory from certificate and keypair combination: "
                    + getSubjectPrincipal(),
                e);
        }
    }
}
