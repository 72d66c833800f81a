/*
 * Gives agent selectors a shared check that throws RequiredAgentOfflineException when no agents
 * remain after filtering, while each subclass still supplies getSelectedAgents and getContext.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

public abstract class BaseAgentSelector implements AgentSelector {
    protected void validateAgentsAreAvailable(Agent[] agentArray, AgentFilter filter) 
            throws RequiredAgentOfflineException {
        if (agentArray.length == 0) {
            StringBuilder message = new StringBuilder("Not enough agents were online.");
            // For an agent pool filter the pool name is appended, so the message names the pool
            // that had no online agents.
            if (filter instanceof AgentPoolFilter) {
                AgentPoolFilter agentPoolFilter = (AgentPoolFilter) filter;
                message.append(" Using Agent Pool: ").append(agentPoolFilter.getAgentPool().getName()).append(".");
            }
            throw new RequiredAgentOfflineException(message.toString());
        }
    }
}
