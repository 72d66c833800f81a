package com.torrotix.air.devilfish.jms.secure;

/**
 * Selects endpoint keys used when implementing the agent.  Encoding
 * uses the source endpoint ID and all decoding uses the
 * destination endpoint ID.
 */
public class EndpointIdSelectorAgent
    implements EndpointIdSelector {
    /**
     * Constructor.
     */
    public EndpointIdSelectorAgent() {
        // do nothing
    }

    /**
     * Returns the destination.
     */
    @Override
    public String getEndpointIdForDecode(String sourceEndpointId, String destinationEndpointId) {
        // The agent decodes messages addressed to it, so the key comes from the destination, which
        // is the agent's own ID.
        return destinationEndpointId;
    }

    /**
     * Returns the source.
     */
    @Override
    public String getEndpointIdForEncode(String sourceEndpointId, String destinationEndpointId) {
        // The agent encodes with its own key because it is the source of outgoing messages.
        return sourceEndpointId;
    }
}
