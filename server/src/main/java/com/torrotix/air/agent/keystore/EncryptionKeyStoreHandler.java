/*
 * Keeps AES secret keys in a JCEKS keystore. Setup creates the file if it is missing, generates a
 * 128-bit key under the configured alias when that alias cannot be loaded, and then checks the key
 * again. retrieveAliasToSecretKeyMap reads every secret key once and caches the map, so keys
 * stored later are not in it.
 */
package com.torrotix.air.agent.keystore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Holds on to the secret keys for the agent.
 */
public class EncryptionKeyStoreHandler extends KeyStoreHandler {
    
    private String alias;
    /**
     * Stays null until the first retrieval fills it.
     */
    private Map<String, SecretKey> keys = null;
    
    /**
     * Constructor
     */
    public EncryptionKeyStoreHandler(String path, String alias, String pass) {
        // JCEKS is used rather than JKS because JKS cannot hold secret key entries.
        super(path, pass, "JCEKS");
        this.alias = alias;
    }

    /**
     * Loads keystore, or creates one if it doesn't exist.
     * Then creates the key if it doesn't exist.
     */
    @Override
    public void setupKeyStore() 
            throws FileNotFoundException, GeneralSecurityException, IOException {
        if (!keyStoreExists()) {
            createKeyStore();
        }
            
        if (!canOpenKeyStore()) {
            throw new GeneralSecurityException("Keystore exists but could not be opened!");
        }

        // canLoadKey is false when the alias is missing or when loading it throws for any reason.
        // The key uses the keystore password.
        if (!canLoadKey(alias, pass.toCharArray())) {
            createSecretKey(alias, pass.toCharArray());
        }

        // Re-checks after creation to confirm that the new key was written and can be read back.
        if (!canLoadKey(alias, pass.toCharArray())) {
            throw new GeneralSecurityException("Key exists but could not be loaded!");
        }
    }

    /**
     * @return all SecretKeys in the keystore
     */
    public Map<String, SecretKey> retrieveAliasToSecretKeyMap() 
            throws GeneralSecurityException, IOException {
        if (keys == null) {
            keys = new HashMap<String, SecretKey>();
            
            KeyStore keyStore = loadKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Entries that are not secret keys, such as private keys or certificates, are
                // skipped.
                Key key = keyStore.getKey(alias, pass.toCharArray());
                if (key instanceof SecretKey) {
                    keys.put(alias, (SecretKey) key);
                }
            }
        }
        
        // Every call returns the same map instance.
        return keys;
    }
}
