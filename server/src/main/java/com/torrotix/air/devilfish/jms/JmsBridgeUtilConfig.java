/*
 * Supplies the key store, API-key lookup and endpoint-ID selector that JmsBridgeUtil uses. It
 * decides whether an agent's traffic must be encrypted, which is when alwaysEncrypt is set or when
 * both an API key and a secret key exist for that agent.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelector;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

import org.apache.log4j.Logger;

public class JmsBridgeUtilConfig {

    private static final Logger log = Logger.getLogger(JmsBridgeUtilConfig.class);
    
    private final SecretKeyStore keyStore;
    private final APIKeyLookup apiKeyLookup;
    private final EndpointIdSelector idSelector;
    /**
     * The only mutable field; it is read and written only through synchronized accessors, so
     * changes made on one thread are seen by others.
     */
    private boolean alwaysEncrypt;
    
    /**
     * Creates a JmsBridgeUtilConfig instance without a key store, API key lookup or endpoint selector.
     */
    public JmsBridgeUtilConfig() {
        // With these null, shouldEncrypt(agentId) answers false and getApiKey null unless
        // alwaysEncrypt is set.
        this.keyStore = null;
        this.apiKeyLookup = null;
        this.idSelector = null;
    }
    
    public synchronized boolean isAlwaysEncrypt() {
        return alwaysEncrypt;
    }
    
    public synchronized void setAlwaysEncrypt(boolean alwaysEncrypt) {
        this.alwaysEncrypt = alwaysEncrypt;
    }
    
    public JmsBridgeUtilConfig(SecretKeyStore store, APIKeyLookup keyLookup,
                               EndpointIdSelector selector) {
        this.keyStore = store;
        this.apiKeyLookup = keyLookup;
        this.idSelector = selector;
    }
    
    /**
     * Maps the pair to one endpoint first; for example, if the selector maps (a1, a2) to a2, the
     * answer is whether a2 has an API key and a secret.
     */
    public boolean shouldEncrypt(String from, String to) {
        if(isAlwaysEncrypt()) {
            return true;
        }
        return shouldEncrypt(idSelector.getEndpointIdForDecode(from, to));
    }
    
    public boolean shouldEncrypt(String agentId) {
        if (log.isTraceEnabled()) {
            log.trace("keystore=" + keyStore);
            log.trace("apiKeyLookup=" + apiKeyLookup);
            log.trace("agentId=" + agentId);
            log.trace("alwaysEncrypt=" + isAlwaysEncrypt());
            if (apiKeyLookup != null) {
                log.trace("apiKeyPresent=" + (apiKeyLookup.getApiKey(agentId) != null));
            }
        }
        if(isAlwaysEncrypt()) {
            return true;
        }
        // Both collaborators are required; the result is true only when an API key exists for the
        // agent and the store holds a secret for that agent and key.
        boolean result = (keyStore != null) && (apiKeyLookup != null);
        if (result) {
            String apiKey = apiKeyLookup.getApiKey(agentId);
            result = (apiKey != null) && (keyStore.getSecretKey(agentId, apiKey) != null);
        }
        return result;
    }
    
    public String getApiKey(String agentId) {
        String result = null;
        if (apiKeyLookup != null) {
            result = apiKeyLookup.getApiKey(agentId);
        }
        return result;
    }
    
    /**
     * Returns null when no API key is known for the agent, without consulting the key store.
     */
    public byte[] getSecret(String agentId) {
        byte[] result = null;
        String apiKey = getApiKey(agentId);
        if (apiKey != null) {
            result = keyStore.getSecretKey(agentId, apiKey);
        }
        return result;
    }
    
    /**
     * The API key comes from the incoming envelope, and the endpoint comes from the selector's
     * mapping of from and to.
     */
    public byte[] getSecretForDecode(String apiKeyIn, String from, String to) {
        String endpointId = getEndpointForDecode(from, to);
        return keyStore.getSecretKey(endpointId, apiKeyIn);
    }
    
    public String getEndpointForDecode(String from, String to) {
        return idSelector.getEndpointIdForDecode(from, to);
    }

}
