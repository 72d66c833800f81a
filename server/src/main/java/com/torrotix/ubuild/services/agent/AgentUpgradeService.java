package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.spring.SpringSupport;

import java.util.List;

public abstract class AgentUpgradeService {

    /**
     * Filled lazily from the Spring bean "agent-upgrade-service" on the first getInstance call.
     */
    private static AgentUpgradeService instance = null;
    
    /**
     * @return The singleton instance of the agent upgrade service.
     */
    public static synchronized AgentUpgradeService getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }
    
    /**
     * Only called while getInstance holds the class lock. Re-entering the same lock is allowed,
     * and the repeated null check keeps it to one lookup.
     */
    private static synchronized void createInstance() {
        // this time check is probably not necessary
        if (instance == null) {
            // Fails with ClassCastException if the bean is not an AgentUpgradeService.
            instance = (AgentUpgradeService)SpringSupport.getInstance().getBean("agent-upgrade-service");
        }
    }
    
    /**
     * Request that a list of agents is upgraded to the newest available version.
     * @param agentList The list of agents to upgrade.
     * @throws Exception
     * @security The user must have the
     *        {@link com.torrotix.ubuild.domain.security.UBuildAction#AGENT_MANAGEMENT} permission.
     */
    public abstract void upgradeAgents(List<Agent> agentList) throws Exception;


    /**
     * Request that a single agent is upgraded to the newest available version.
     * @param agent The agent to upgrade.
     * @security The user must have the
     *        {@link com.torrotix.ubuild.domain.security.UBuildAction#AGENT_MANAGEMENT} permission.
     */
    public abstract void upgradeAgent(Agent agent);


    /**
     * Indicate that a given agent has completed the upgrade process.
     * @param endpointId The endpoint id of the agent that completed upgrading.
     */
    public abstract void agentUpgradeComplete(String endpointId);


    /**
     * @return {@code true} if the service has upgrade threads active.
     */
    public abstract boolean isUpgrading();


    /**
     * @return The {@link List} of endpoint ids for the agents that are currently being upgraded.
     */
    public abstract List<String> getEndpointIdsBeingUpgraded();


    /**
     * @return The {@link List} of endpoint ids for the agents that are currently queued to be
     *         upgraded.
     */
    public abstract List<String> getEndpointIdsQueuedForUpgrade();
    
    /**
     * Starts the agent upgrade service.
     */
    public abstract void start();
    
    /**
     * Shuts down the agent upgrade service.
     */
    public abstract void shutdown();
}
