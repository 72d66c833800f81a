/*
 * Builds a JKS keystore on first setup that holds a self-signed RSA certificate and its private
 * key, then checks that the keystore can be opened. The base class writes the blank store to disk
 * and caches it. createAgentCert then makes a 2048-bit key pair and a certificate with one
 * extension, and addCerts puts both into that cached store and saves the file again.
 */
package com.torrotix.air.agent.keystore;

import com.torrotix.air.keytool.Extension;
import com.torrotix.air.keytool.KeytoolHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles the agent keystore stuff for this specific instance.
 */
public class AgentKeystoreHandler extends KeyStoreHandler {

    /**
     * Constructor
     */
    public AgentKeystoreHandler(String keystorePath, String keyStorePassword) {
        super(keystorePath, keyStorePassword, "JKS");
    }
    
    @Override
    public void setupKeyStore() throws FileNotFoundException, GeneralSecurityException, IOException {
        // Only a missing file gets a certificate, so an existing keystore is used as it is.
        // createKeyStore must run first because addCerts writes into the store that it caches.
        if (!keyStoreExists()) {
            createKeyStore();
            createAgentCert();
        }

        // canOpenKeyStore turns any error while loading into false, so every load failure ends in
        // this exception.
        if (!canOpenKeyStore()) {
            throw new GeneralSecurityException("Keystore exits but could not be opened!");
        }
    }

    /**
     * Creates and stores an agent certificate.
     */
    private void createAgentCert() throws IOException, GeneralSecurityException {
        // make a self-signed certificate, valid for 20 years
        Date from = new Date();
        // 631152000000 ms is 7,305 days, which is twenty years of 365.25 days each.
        Date to = new Date(from.getTime() + 631152000000L);

        KeytoolHelper keyHelper = new KeytoolHelper();
        KeyPair pair = keyHelper.generateKeyPair("RSA", 2048);
        PrivateKey privKey = pair.getPrivate();
        PublicKey pubKey = pair.getPublic();
        
        Extension extension = new Extension(pubKey, false);
        extension.SetExtensionIdentifierAsSubjectKey();
        List<Extension> extensions = new ArrayList<Extension>();
        extensions.add(extension);
        
        Certificate cert = keyHelper.buildWithExtensions("CN=ibm-ucd_agent", from, to,
            pair, "SHA256WithRSA", extensions);

        Certificate[] certArray = new Certificate[1];
        certArray[0] = cert;
        
        // The private key entry is protected with the same password as the keystore itself.
        addCerts("ibm-ucd_agent", privKey, pass.toCharArray(), certArray);
    }
}
