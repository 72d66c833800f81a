package com.torrotix.air.devilfish.jms.secure;

/**
 * Simple lookup with a single static API key.  API key set
 * when object is constructed.
 */
public class APIKeyLookupStatic
    implements APIKeyLookup {
    /**
     * API key to find.
     */
    private final String key;

    /**
     * Constructor.
     */
    public APIKeyLookupStatic(String key) {
        this.key = key;
    }

    /**
     * Returns the API key.
     */
    @Override
    public String getApiKey(String agentEndpointId) {
        // The endpoint ID is ignored; every caller gets the same key.
        return key;
    }
}
