/*
 * Selects a fixed, caller-supplied set of agents, and can require every one of them to be online
 * before returning them. The constructor and getFixedAgents each copy the array, so later changes
 * to the caller's array or to a returned array do not reach the stored one.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

public class FixedAgentSelector implements AgentSelector {
    private final Agent[] agents;
    private final boolean requireAllOnline;
    
    public FixedAgentSelector(Agent[] agents, boolean requireAllOnline) {
        this.agents = new Agent[agents.length];
        System.arraycopy(agents, 0, this.agents, 0, this.agents.length);
        this.requireAllOnline = requireAllOnline;
    }

    @Override
    public Agent[] getSelectedAgents() throws RequiredAgentOfflineException {
        if (requireAllOnline) {
            // Stops at the first agent whose status is missing or not online. An empty array
            // passes this check and yields an empty result.
            for (Agent agent : agents) {
                AgentStatus status = getAgentManager().getAgentStatus(agent);
                if ((status == null) || !status.isOnline()) {
                    throw new RequiredAgentOfflineException("Agent '" 
                            + agent.getName() 
                            + "' for a fixed agent filter is not online.");
                }
            }
        }
        return getFixedAgents();
    }
    
    public Agent[] getFixedAgents() {
        Agent[] agents = new Agent[this.agents.length];
        System.arraycopy(this.agents, 0, agents, 0, agents.length);
        return agents;
    }
    
    public boolean isRequiringAgentsOnline() {
        return requireAllOnline;
    }

    /**
     * No lookup context is bound for fixed agents, so callers get null.
     */
    @Override
    public LookupContext getContext() {
        // no local context
        return null;
    }
    
    /**
     * Fetched on each call rather than stored in a field.
     */
    public AgentManager getAgentManager() {
        return AgentManager.getInstance();
    }
}
