package com.torrotix.ubuild.services.agent;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.AgentPool;

import java.util.Map;

/**
 * Provides information about and control of existing agents
 */
public abstract class AgentManager {

    /**
     * This may be set by injection. Otherwise getInstance() creates an AgentManagerServer on first
     * use.
     */
    @Inject protected static AgentManager instance = null;
    public final static int NO_UPGRADE_VERSION = 0;
    public final static int MONITOR_UPGRADE_VERSION = 1;
    /**
     * CURRENT_UPGRADE_VERSION aliases MONITOR_UPGRADE_VERSION, so it equals 1. Raising the current
     * level means pointing it at a new constant, not editing this value.
     */
    public final static int CURRENT_UPGRADE_VERSION = MONITOR_UPGRADE_VERSION;

    /**
     * Get the singleton instance of the service
     * 
     * @return the singleton instance of the service
     */
    public synchronized static AgentManager getInstance() {
        // The method is synchronized, so concurrent first calls create only one instance. An
        // injected instance is non-null and is never replaced here.
        if (instance == null) {
            instance = new AgentManagerServer();
        }
        return instance;
    }

    /**
     * Disconnects from the database and stops looking for new agents
     */
    public abstract void shutdown();

    /**
     * Gets a list of all the agent endpoints, sorted by status 
     * 
     * @return the endpoint array 
     */
    public abstract String[] getEndpointArray();

    /** 
     * Gets a list of all the agent endpoints, sorted by status
     * 
     * @param filter the filter which filters out undesired endpoints
     * @return the endpoint array
     */
    public abstract String[] getEndpointArray(EndpointFilter filter);

    /**
     * Gets a list of all the agent endpoints which are configured for the server
     * and not currently ignored, sorted by status
     * 
     * @return the agent name array
     */
    public abstract String[] getConfiguredEndpointArray();

    /**
     * Gets a list of all agent endpoints which are configured for the server
     * and not currently ignored, sorted by status
     * 
     * @param env if not null, only agents from this environment are
     * considered
     * @return the agent name array
     */
    public abstract String[] getConfiguredEndpointArray(AgentPool env);

    /**
     * Gets a list of all the online agent names, sorted by status
     * 
     * @return the array of online agent names
     */
    public abstract String[] getOnlineEndpointArray();

    /**
     * Gets a list of all the online agent endpoints, sorted by status
     * 
     * @param env if not null, only agents from this environment are
     *        considered
     * @return the array of online agent names
     */
    public abstract String[] getOnlineEndpointArray(AgentPool env);

    /**
     * Gets a list of agent endpoints which are in the given agent pool
     * and are not online.
     * 
     * @param pool if not null, only agents from this environment are
     *        considered
     * @return the array of offline agent names
     */
    public abstract String[] getOfflineEndpointArray(AgentPool pool);

    /**
     * Get the status of a given agent.
     * 
     * @param agent  The agent
     *
     * @return  The AgentStatus or null if none exists for the agent
     */
    public abstract AgentStatus getAgentStatus(Agent agent);

    /**
     * Get the status of an agent with the given endpoint.
     * 
     * @param endpointId  The agent endpoint
     *
     * @return  The AgentStatus or null if none exists for the agent
     */
    public abstract AgentStatus getAgentStatus(String endpointId);

    /**
     * Get the statuses map for all agents
     * 
     * @return the map of agent statuses
     */
    public abstract Map<String, AgentStatus> getAgentStatusMap();

    /**
     * Gets the current number of configured agents
     * 
     * @return the number of agents
     */
    public abstract int getCurrentNumberOfConfiguredAgents();

    /**
     * Gets the version mismatch agent name array
     * 
     * @return the version mismatch agent name array
     */
    public abstract String[] getVersionMismatchAgentNameArray();

    /**
     * Check if we've reached the limit for the number of agents
     * 
     * @return true if the number of agents has reached the
     *        limit, false otherwise.
     */
    public abstract boolean isAgentLimitReached();

    /**
     * Perform a connectivity test with the agent specified
     * 
     * @param agent  the agent to ping
     * @return the result of the connectivity test
     */
    public abstract String ping(Agent agent);

    /**
     * Marks a agent as online.
     * Updates the AgentStatus for a given agent, if it does not already exist.
     * 
     * @param endpointId  the endpoint of the agent to mark online
     */
    public abstract void markAgentOnline(String endpointId);

    /**
     * Marks an agent as offline.
     * Updates the AgentStatus for a given agent, if it does not already exist.
     * 
     * @param endpointId  the endpoint of the agent to mark offline
     */
    public abstract void markAgentOffline(String endpointId);

    /**
     * Marks all agent as offline.
     */
    public abstract void markAllAgentsOffline();
}
