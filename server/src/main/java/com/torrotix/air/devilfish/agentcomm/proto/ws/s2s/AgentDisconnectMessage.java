/*
 * The counterpart of AgentConnectMessage, with the same single list field; the list is null until
 * setAgentIds is called.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import java.util.List;

/**
 * Agents that disconnected from the sending server.
 */
public class AgentDisconnectMessage extends ServerMessage {
    private List<AgentId> agentIds;

    public List<AgentId> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<AgentId> agentIds) {
        this.agentIds = agentIds;
    }
}
