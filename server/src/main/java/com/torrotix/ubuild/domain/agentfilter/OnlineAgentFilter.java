/*
 * Keeps only the agents whose status, as reported by the AgentManager singleton, is online. Each
 * input agent is checked and kept in input order. The context map is not used.
 */
package com.torrotix.ubuild.domain.agentfilter;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OnlineAgentFilter extends AgentFilter {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(OnlineAgentFilter.class);


    public OnlineAgentFilter() {
        super();
    }

    @Override
    public Agent[] filter(Agent[] agentsToFilter, Map<String, Object> context) {
        AgentManager agentManager = AgentManager.getInstance();
        int originalCount =  agentsToFilter.length;
        Agent[] filteredEndpointArray = null;
        List<Agent> onlineAgents = new ArrayList<Agent>();
        for (Agent agentToFilter : agentsToFilter) {
            AgentStatus status = agentManager.getAgentStatus(agentToFilter);
            // A null status is treated the same as offline.
            if ((status != null) && status.isOnline()) {
                onlineAgents.add(agentToFilter);
            }
        }
        // Example: five agents in, with two reporting online, gives a two-element array and a
        // debug line that reports 5 and 2.
        filteredEndpointArray = new Agent[onlineAgents.size()];
        onlineAgents.toArray(filteredEndpointArray);
        log.debug("Of the " + originalCount + " filtered agent(s), " 
                + filteredEndpointArray.length + " is/are online.");
 
        return filteredEndpointArray;
    }

    @Override
    public AgentFilter duplicate() {
        return new OnlineAgentFilter();
    }
}
