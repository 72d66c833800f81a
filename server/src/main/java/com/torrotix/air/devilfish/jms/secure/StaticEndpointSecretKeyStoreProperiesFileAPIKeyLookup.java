package com.torrotix.air.devilfish.jms.secure;

/**
 * Looks up API keys in a properties file key store, always using
 * one fixed endpoint ID.
 */
public class StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup
implements APIKeyLookup {
    /**
     * Every lookup uses this ID, not the one the caller passes.
     */
    private final String staticEndpointId;
    private final SecretKeyStorePropertiesFile keyStore;

    public StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup(String endpointId,
            SecretKeyStorePropertiesFile propsFile) {
        this.staticEndpointId = endpointId;
        this.keyStore = propsFile;
    }
    
    /**
     * Ignores the provided ID and returns an API key for the static endpoint ID.
     */
    @Override
    public String getApiKey(String agentEndpointId) {
        // May return null when the store holds no key for the fixed endpoint ID.
        return keyStore.getApiKey(staticEndpointId);
    }
    
}
