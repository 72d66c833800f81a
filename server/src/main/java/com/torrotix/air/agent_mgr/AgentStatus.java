/*
 * Immutable snapshot of one agent's relay, endpoint and online flag. The with methods return this
 * when the value is unchanged and a new instance otherwise, so identity shows whether anything
 * changed.
 */
package com.torrotix.air.agent_mgr;

import com.torrotix.integration.origami.commons.util.ObjectUtil;

import java.io.Serializable;

/**
 * Represents an agent's last known status.
 */
public class AgentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The relay id through which the agent is connected. May be null for directly-connected agents. */
    private final String relayId;
    /** The agent endpoint id. Never null. */
    private final String endpointId;
    /** True if the agent is on-line. */
    private final boolean online;

    /**
     * Only endpointId is checked; a null relayId is accepted for directly-connected agents.
     */
    public AgentStatus(String relayId, String endpointId, boolean online) {
        if (endpointId == null) {
            throw new NullPointerException("endpointId");
        }
        this.relayId = relayId;
        this.endpointId = endpointId;
        this.online = online;
    }

    public String getRelayId() {
        return relayId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public boolean isOnline() {
        return online;
    }

    public AgentStatus withRelayId(String relayId) {
        if (!ObjectUtil.isEqual(this.relayId, relayId)) {
            return new AgentStatus(relayId, endpointId, online);
        } 
        return this;
    }
    
    public AgentStatus withOnline(boolean online) {
        if (this.online != online) {
            return new AgentStatus(relayId, endpointId, online);
        } 
        return this;
    }

    /**
     * Multiplies factors into 1: relayId's hash times 7 if present, endpointId's hash times 7, and
     * 13 when online. For example, no relay, an endpoint hash of 3 and online give 1*3*7*13 = 273.
     */
    @Override
    public int hashCode() {
        int result = 1;
        if (relayId != null) {
            result = result * relayId.hashCode() * 7;
        }
        if (endpointId != null) {
            result = result * endpointId.hashCode() * 7;
        }
        if (online) {
            result = result * 13;
        }
        return result;
    }
}
