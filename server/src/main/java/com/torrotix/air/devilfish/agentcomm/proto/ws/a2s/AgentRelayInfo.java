/*
 * Wraps the RelayId of an agent's relay. toString prints the id's own text through String.valueOf,
 * or "null" when no id is set.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * The relay an agent connects through.
 */
public class AgentRelayInfo {
    private RelayId relayId;

    public RelayId getRelayId() {
        return relayId;
    }

    public void setRelayId(RelayId relayId) {
        this.relayId = relayId;
    }

    @Override
    public String toString() {
        return String.valueOf(relayId);
    }
}
