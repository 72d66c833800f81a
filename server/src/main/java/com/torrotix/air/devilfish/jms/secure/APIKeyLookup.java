package com.torrotix.air.devilfish.jms.secure;

/**
 * Finds API key to use for a specified endpoint ID.
 */
public interface APIKeyLookup {
    /**
     * Returns an API key for a specified endpoint ID.
     */
    String getApiKey(String agentEndpointId);
}
