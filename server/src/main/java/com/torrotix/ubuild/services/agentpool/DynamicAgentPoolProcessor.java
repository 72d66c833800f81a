/*
 * Computes the current membership of a dynamic agent pool by testing every configured agent
 * against the pool's group rule. It returns the endpoint IDs of the agents that meet the rule.
 */
package com.torrotix.ubuild.services.agentpool;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.agentpool.rule.group.GroupRule;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DynamicAgentPoolProcessor {
    public DynamicAgentPoolProcessor() {
        super();
    }

    /**
     * @param pool
     * @return a list of Agent Endpoint ID's
     */
    public List<String> findAgentEndpointsInPool(DynamicAgentPool pool)
            throws PersistenceException {
        List<String> result = new ArrayList<String>();

        GroupRule rule = pool.getGroup();
        // Every configured agent is loaded from persistence on each call, so the cost grows with
        // the number of agents.
        List<Agent> agentList = Arrays.asList(AgentFactory.getInstance().restoreAllConfigured());

        // The result keeps the order in which restoreAllConfigured returned the agents and is
        // empty when none meet the rule.
        for (Agent agent : agentList) {
            if (rule.isMet(agent)) {
                result.add(agent.getEndpointId());
            }
        }

        return result;
    }
}
