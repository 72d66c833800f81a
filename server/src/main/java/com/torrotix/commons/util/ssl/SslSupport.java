package com.torrotix.commons.util.ssl;

import com.torrotix.integration.origami.commons.util.ssl.ClientAuthMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The SSL settings of the server: its key store, and how peers' certificates are handled.
 */
public class SslSupport {

    private File keyStoreFile;
    private String keyStorePassword;
    private String keyPassword;
    private boolean checkCertificates;
    private boolean storeUntrustedCertificates;
    private ClientAuthMode clientAuthMode = ClientAuthMode.NOT_DESIRED;
    private int keyStoreCheckSeconds;

    public SslSupport() {
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    /**
     * @return the password of the key store, in plain text
     */
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * @param checkCertificates whether peers' certificates must be in the trusted store
     */
    public void setCheckCertificates(boolean checkCertificates) {
        this.checkCertificates = checkCertificates;
    }

    /**
     * @param storeUntrustedCertificates whether certificates that are not trusted are kept for
     *        review
     */
    public void setStoreUntrustedCertificates(boolean storeUntrustedCertificates) {
        this.storeUntrustedCertificates = storeUntrustedCertificates;
    }

    public void setClientAuthMode(ClientAuthMode clientAuthMode) {
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * @param keyStoreCheckSeconds how often the key store file is checked for changes
     */
    public void setKeyStoreCheckSeconds(int keyStoreCheckSeconds) {
        this.keyStoreCheckSeconds = keyStoreCheckSeconds;
    }

    /**
     * @return whether the key store holds a key under the alias
     * @throws FileNotFoundException if the key store file does not exist
     */
    public boolean isKeyPresent(String alias)
    throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
        }
        finally {
            in.close();
        }
        return alias != null && keyStore.isKeyEntry(alias);
    }

    @Override
    public String toString() {
        return "SslSupport[keyStore=" + keyStoreFile + ", clientAuth=" + clientAuthMode
            + ", checkCertificates=" + checkCertificates + ", storeUntrusted=" + storeUntrustedCertificates
            + ", keyPassword " + (keyPassword == null ? "unset" : "set")
            + ", checkSeconds=" + keyStoreCheckSeconds + "]";
    }
}
