package com.torrotix.air.devilfish.jms.secure;

/**
 * Determines the correct endpoint ID key to use when looking
 * up API and secret keys.
 *
 */
public interface EndpointIdSelector {
    /**
     * Finds the endpoint ID to use when encoding a message.
     */
    String getEndpointIdForEncode(String sourceEndpointId,
        String destinationEndpointId);

    /**
     * Finds the endpoint ID to use when decoding a message.
     */
    String getEndpointIdForDecode(String sourceEndpointId,
        String destinationEndpointId);
}
