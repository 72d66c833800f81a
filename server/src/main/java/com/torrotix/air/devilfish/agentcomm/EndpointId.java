package com.torrotix.air.devilfish.agentcomm;

/**
 * The identity of an endpoint of agent communication: an agent, a relay or a server.
 */
public interface EndpointId {

    String getId();
}
