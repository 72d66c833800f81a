package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.services.agent.AgentStatus;

import java.util.Map;

/**
 * Script-facing view of an agent: its properties and, for an agent event, its new status.
 */
public class AgentWrapper extends WrapperBase {

    private final Agent agent;
    private final AgentStatus status;

    /**
     * @param status the agent's new status, or null when not known
     */
    public AgentWrapper(Agent agent, AgentStatus status) {
        super(agent);
        this.agent = agent;
        this.status = status;
    }

    public AgentStatus getStatus() {
        return status;
    }

    /**
     * @return the agent's properties (name=value), resolved
     */
    public Map<String, String> getProperties() {
        return getPropertyValues(agent);
    }
}
