/*
 * A server-to-server message holding a list of AgentId values, so several agents fit in one
 * message. It takes its message id from ServerMessage.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import java.util.List;

/**
 * Agents that connected to the sending server.
 */
public class AgentConnectMessage extends ServerMessage {
    private List<AgentId> agentIds;

    public List<AgentId> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<AgentId> agentIds) {
        this.agentIds = agentIds;
    }
}
