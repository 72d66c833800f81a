package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.spring.SpringSupport;

import java.util.List;

/**
 * Handles restarting agents asynchronously.
 */
public abstract class AgentRestartService {
    private static AgentRestartService instance = null;

    /**
     * Get the singleton instance of the service
     * @return the singleton instance of the service
     */
    public synchronized static AgentRestartService getInstance() {
        // Both methods are synchronized on the class and check for null. The bean is therefore
        // looked up once, on first use.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance() {
        if (instance == null) {
            // The cast fails with ClassCastException if the bean named agent-restart-service is of
            // another type.
            instance = (AgentRestartService)
                    SpringSupport.getInstance().getBean("agent-restart-service");
        }
    }


    /**
     * Restarts the specified agents immediately.
     *
     * @param agents  the list of agents
     * @throws Exception  the exception
     */
    public abstract void restartAgents(List<Agent> agents) throws Exception;

    /**
     * Adds an agent to the queue for being restarted.
     *
     * @param agent  the agent
     */
    public abstract void addAgentForRestart(Agent agent);

    /**
     * Checks whether agents are being restarted.
     *
     * @return  the restarting state
     */
    public abstract boolean isRestarting();

    /**
     * Returns an array of all agents currently being restarted
     *
     * @return  the array
     */
    public abstract Agent[] getAgentsBeingRestarted();

    /**
     * Returns an array of agents scheduled to be restarted
     *
     * @return  the array
     */
    public abstract Agent[] getAgentsQueuedForRestart();

    /**
     * Starts the service.
     */
    public abstract void start();

    /**
     * Shuts down the service
     */
    public abstract void shutdown();
}
