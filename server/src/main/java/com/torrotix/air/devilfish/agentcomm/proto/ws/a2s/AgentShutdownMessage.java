package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Asks the agent to shut down.
 */
public class AgentShutdownMessage extends AgentMessage {
}
