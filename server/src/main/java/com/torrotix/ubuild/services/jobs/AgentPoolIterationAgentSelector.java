package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.AgentPoolJobIterationPlan;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Main purpose of this class is to determine the correct number of
 * iterations for an iterated job given the number of agents online. 
 */
public class AgentPoolIterationAgentSelector extends FilteredIterationUniqueAgentSelector {
    
    private final AgentPoolJobIterationPlan iterationPlan;
    
    /**
     * Constructor
     * @param iterationPlan AgentPoolJobIterationPlan
     * @param jobName name of this iterated child job
     * @param iteration index of the iteration run
     * @param endpoints Agents from the filter (a.k.a. the eligible Agents)
     * @param filter AgentFilter to be used to select agents
     * @param filterContext Extra variables needed in the filtering context 
     * @param context LookupContext
     */
    public AgentPoolIterationAgentSelector(AgentPoolJobIterationPlan iterationPlan,
            String jobName, int iteration, Agent[] endpoints, AgentFilter filter, 
            Map<String, Object> filterContext, LookupContext context) {
        super(jobName, iteration, endpoints, filter, filterContext, context);
        this.iterationPlan = iterationPlan;
    }

    /**
     * Determines if there is a constraint that requires all agents to be online.
     * 1. If some filtered Agents are not online and iteration plan requires that all agents are online,
     *    the iteration needs to abort.
     * 2. Will return Agents from filter if none are required to be online
     */
    @Override
    protected Agent[] getFinalSelectedAgents(Agent[] filteredAgentArray, 
            Agent[] onlineAgentArray) 
            throws RequiredAgentOfflineException, PersistenceException {
        // The offline check applies only when the plan requires every filtered agent; otherwise
        // offline agents pass through. The online array is filtered from the filtered array, so a
        // shorter length means at least one filtered agent is offline.
        if (onlineAgentArray.length < filteredAgentArray.length && iterationPlan.isRequiringAllAgents()) {
            List<Agent> offlineList = new ArrayList<Agent>();
            Collections.addAll(offlineList, filteredAgentArray);
            for (Agent onlineAgent : onlineAgentArray) {
                // Removal uses equals and drops one occurrence per online agent. What remains is
                // the offline set: with 5 filtered and 3 online, the message names 2 agents.
                offlineList.remove(onlineAgent);
            }
            
            StringBuffer message = new StringBuffer(
                        "Not enough agents were online to run " 
                         + getJobName()
                         + ". Iteration determined that it should run " 
                         + filteredAgentArray.length
                         + " iteration(s) but only " 
                         + onlineAgentArray.length 
                         + " agent(s) are online.");
            for (Agent offlineAgent : offlineList) {
                message.append(" Agent '" + offlineAgent.getName() + "' was offline.");
            }
            throw new RequiredAgentOfflineException(message.toString());
        }
        
        // The base class already throws on an empty filter result, so this is reached only when
        // the method is called some other way.
        if (filteredAgentArray.length == 0) {
            throw new RequiredAgentOfflineException("Not enough agents were online for " 
                     + getJobName() + ". No agents found to run on.");
        }
        
        // Returns the filtered agents, offline ones included, so the number of iterations equals
        // the filtered count.
        return filteredAgentArray;
    }
}
