package com.torrotix.air.agent;

/**
 * An interface to be implemented by a class which deals with the
 * lifecylce of an agent.
 */
public interface AgentLifecycle {
    /**
     * Shutdown the agent.
     */
    void shutdown();
    /**
     * Upgrade the agent.
     */
    void upgrade();
    /**
     * Restart the agent.
     */
    void restart();
}
