package com.torrotix.air.devilfish.jms.secure;

/**
 * Saves secrets keys for communication with agents.
 */
public interface SecretKeyStore {
    /**
     * Gets the secret key for the endpoint ID and API key.
     * @param agentEndpointId ID of the agent endpoint for key lookup
     * @param apiKey API key
     * @return The secret key or null if key doesn't exist
     */
    byte[] getSecretKey(String agentEndpointId, String apiKey);
    
    /**
     * Gets an API key for the endpoint ID.
     * @param agentEndpointId ID of the agent endpoint for key lookup
     * @return The API key or null if no API keys exist for endpoint ID
     */
    String getApiKey(String agentEndpointId);

    /**
     * Adds the secret key for the endpoint ID and API key.
     * @param agentEndpointId ID of the agent endpoint to add key
     * @param apiKey API key
     * @param secretKey secret key
     */
    void addSecretKey(String agentEndpointId, String apiKey, byte[] secretKey);

    /**
     * Removes the secret key for the endpoint ID and API key.
     * @param agentEndpointId ID of the agent endpoint for key removal
     * @param apiKey API key
     * @return True if key exists and was removed
     */
    boolean removeSecretKey(String agentEndpointId, String apiKey);

    /**
     * Removes all keys for an endpoint ID.
     * @param agentEndpointId ID of the agent endpoint for key removal
     */
    void removeKeys(String agentEndpointId);

    /**
     * Creates and saves a new API and secret key pair.
     * @param agentEndpointId ID of the agent endpoint to generate key pair
     * @return New key pair
     */
    APIKeyPair generateKeyPair(String agentEndpointId);
}
