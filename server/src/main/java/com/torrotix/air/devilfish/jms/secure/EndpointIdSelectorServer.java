package com.torrotix.air.devilfish.jms.secure;

/**
 * Selects the correct endpoint key used when implementing the server.  Encoding
 * uses the destination endpoint ID and all decoding uses the source
 * endpoint ID.
 */
public class EndpointIdSelectorServer
    implements EndpointIdSelector {
    /**
     * Constructor.
     */
    public EndpointIdSelectorServer() {
        // do nothing
    }

    /**
     * Returns the source.
     */
    @Override
    public String getEndpointIdForDecode(String sourceEndpointId, String destinationEndpointId) {
        // Messages arriving from an agent are decoded with the sending agent's key.
        return sourceEndpointId;
    }

    /**
     * Returns the destination.
     */
    @Override
    public String getEndpointIdForEncode(String sourceEndpointId, String destinationEndpointId) {
        // The server encodes with the receiving agent's key. In both directions the key belongs to
        // the agent's endpoint ID.
        return destinationEndpointId;
    }
}
