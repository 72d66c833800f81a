package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.Map;

/**
 * This filter validates that the supplied list of agents is large enough
 * to run the iteration.
 *
 */
public class FixedFilteredIterationUniqueAgentSelector
        extends FilteredIterationUniqueAgentSelector {
    
    private final int totalIterations;
    
    /**
     * Constructor
     * @param jobName name of this child job
     * @param totalIterations the total number of iterations
     * @param iteration index of the iteration run
     * @param endpoints running agents
     * @param filter the agent filter
     * @param filterContext the filter context
     * @param context the lookup context
     */
    public FixedFilteredIterationUniqueAgentSelector(String jobName, int totalIterations, int iteration,
            Agent[] endpoints, AgentFilter filter, Map<String, Object> filterContext, LookupContext context) {
        super(jobName, iteration, endpoints, filter, filterContext, context);
        this.totalIterations = totalIterations;
    }

    @Override
    protected Agent[] getFinalSelectedAgents(Agent[] filteredAgentArray,
            Agent[] onlineAgentArray) throws RequiredAgentOfflineException, PersistenceException {
        // The comparison is against the configured iteration total, not the filtered count. With a
        // total of 3, 2 online agents fail and 5 pass.
        if (onlineAgentArray.length < totalIterations) {
            StringBuffer message = new StringBuffer(
                    "Not enough agents were online to run " 
                     + getJobName()
                     + ". Iteration is configured to run " 
                     + totalIterations 
                     + " iteration(s) but only " 
                     + onlineAgentArray.length 
                     + " agent(s) are online.");
            AgentFilter filter = getAgentFilter();
            if (filter instanceof AgentPoolFilter) {
                AgentPoolFilter agentPoolFilter = (AgentPoolFilter) filter;
                // The pool name is added only when the filter is an agent pool filter.
                message.append(" Using Agent Pool: ").append(agentPoolFilter.getAgentPool().getName()).append(".");
            }
            throw new RequiredAgentOfflineException(message.toString());
        }
        
        // Returns only online agents, which may be more than totalIterations.
        return onlineAgentArray;
    }
}
