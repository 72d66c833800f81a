package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

/**
 * AgentSelectors take an arbitrary definition of agents and resolves that into agents
 *   that the job should execute on. For example, a filter selector would take a filter
 *   and resolve that to real agents. 
 */
public interface AgentSelector {
    /**
     * @return array of selected agents
     * @throws RequiredAgentOfflineException if there is not enough agents online 
     */
    public Agent[] getSelectedAgents() throws RequiredAgentOfflineException;
    
    /**
     * The context bound while the agents are filtered. May be null, as in FixedAgentSelector.
     */
    public LookupContext getContext();
}
