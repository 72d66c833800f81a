package com.torrotix.air.agent.keystore;

import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.integration.origami.commons.util.crypto.SecureRandomHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

/**
 * Tool that handles a keystore and everything about it, allows for polymorphism with
 * the various types of keystores and operation.
 */
public abstract class KeyStoreHandler {
    private static final Logger log = Logger.getLogger(KeyStoreHandler.class);
    
    /**
     * One KeyStore is cached per handler; every change goes to it, and storeKeyStore writes it
     * whole to keyStoreFile.
     */
    private KeyStore keyStore;
    private String keyStoreType;
    
    protected KeytoolHelper keyHelper;
    
    protected File keyStoreFile;
    protected String path;
    protected String pass;

    /**
     * Constructor
     */
    public KeyStoreHandler(String path, String pass, String keyStoreType) {
        this.path = path;
        this.pass = pass;
        this.keyStoreType = keyStoreType;
        this.keyStoreFile = new File(path);
        this.keyHelper = new KeytoolHelper();
    }

    /**
     * Sets up the keystore for the specific implementation of keystore functionality.
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public abstract void setupKeyStore() throws FileNotFoundException, GeneralSecurityException, IOException;

    /**
     * Creates a new blank keystore
     */
    protected void createKeyStore() throws GeneralSecurityException, FileNotFoundException, IOException {
        log.info("Creating keystore in path " + path);
        // Sets the cache directly, so later loadKeyStore calls never read the new file.
        keyStore = keyHelper.generateKeyStore(keyStoreFile, keyStoreType, pass);
        storeKeyStore();
    }

    /**
     * Persists the cached keystore to disk
     */
    protected void storeKeyStore() throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        // Opening truncates the file; the stream is closed even if store fails.
        OutputStream os = new FileOutputStream(keyStoreFile.getAbsolutePath());
        try {
            keyStore.store(os, pass.toCharArray());
        }
        finally {
            os.close();
        }
    }
    
    /**
     * @return true if the keystore exists on disk
     */
    protected boolean keyStoreExists() {
        // A directory at the path counts as absent.
        return keyStoreFile.isFile();
    }

    /**
     * @return true if the keystore is not corrupted
     */
    protected boolean canOpenKeyStore() {
        boolean result = false;
        
        try {
            // Any failure, including a missing file, a wrong password or corrupt data, reports
            // false instead of throwing.
            result = loadKeyStore() != null;
        }
        catch (Throwable t) {
            // ignore
            result = false;
        }
        
        return result;
    }

    /**
     * @return true if the key exists and can be loaded from the keystore
     */
    protected boolean canLoadKey(String alias, char[] password) {
        boolean result = false;
        
        try {
            KeyStore keyStore = loadKeyStore();
            // False both when the alias is absent, where getKey returns null, and when the
            // password fails.
            result = getKey(keyStore, alias, password) != null;
        }
        catch (Throwable t) {
            // ignore
            result = false;
        }
        
        return result;
    }

    /**
     * Creates a secret key and stores it to disk
     * @throws IOException 
     */
    protected void createSecretKey(String alias, char[] password) 
            throws GeneralSecurityException, IOException {
        // Loaded first so an unreadable keystore fails before a key is generated; ks is the cached
        // instance that storeKeyStore persists.
        KeyStore ks = loadKeyStore();
        try {
            log.info("Creating new encryption key.");
            SecureRandom sr = SecureRandomHelper.getSecureRandom();
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            keygen.init(128, sr);
            SecretKey key = keygen.generateKey();
            // Secret key entries take no certificate chain, hence null.
            setKeyEntry(ks, alias, key, password, null);
        }
        catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must support AES key generation, so this is not expected.
            throw new RuntimeException(impossible);
        }
        
        storeKeyStore();
    }

    /**
     * Stores a private key and its associated certificates to disk.
     */
    protected void addCerts(String alias, PrivateKey privKey, char[] password, Certificate[] certs) 
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Uses the cached field directly; createKeyStore or loadKeyStore must have run first, or
        // this throws NullPointerException.
        setKeyEntry(keyStore, alias, privKey, password, certs);
        storeKeyStore();
    }
    
    /**
     * @return the keyStore configured for the agent keystore
     * @throws GeneralSecurityException
     * @throws IOException
     */
    protected KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        // Loaded from disk at most once, and the file is not reread afterwards.
        if (keyStore == null) {
            KeyStore ks;
            try {
                // An unsupported type surfaces unchecked rather than as GeneralSecurityException.
                ks = KeyStore.getInstance(keyStoreType);
            } catch (KeyStoreException e) {
                throw new RuntimeException("Key store type \"" + keyStoreType + "\" is not available", e);
            }

            InputStream in;

            // A missing file throws FileNotFoundException here.
            File file = keyStoreFile;

            in = new FileInputStream(file);
            try {
                // A wrong password fails the integrity check and throws IOException.
                ks.load(in, pass.toCharArray());
            } finally {
                in.close();
            }
            keyStore = ks;
        }

        return keyStore;
    }
    
    /**
     * Sets the key/cert
     * @param ks
     * @param alias
     * @param key
     * @param password
     * @param chain
     */
    protected void setKeyEntry(KeyStore ks, String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        ks.setKeyEntry(alias, key, password, chain);
    }
    
    protected Key getKey(KeyStore ks, String alias, char[] password) 
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return ks.getKey(alias, password);
    }
}
