package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

/**
 * A message for an agent connected to another server, passed on by that server.
 */
public class AgentMessageWrapperMessage extends ServerMessage {
    private AgentId destination;
    private AgentMessage message;

    public AgentId getDestination() {
        return destination;
    }

    public void setDestination(AgentId destination) {
        this.destination = destination;
    }

    public AgentMessage getMessage() {
        return message;
    }

    public void setMessage(AgentMessage message) {
        this.message = message;
    }
}
