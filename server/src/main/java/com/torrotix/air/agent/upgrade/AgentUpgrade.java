package com.torrotix.air.agent.upgrade;

import java.util.Properties;

/**
 * One change applied to an agent installation when its configuration version is older than its
 * binaries.
 */
public interface AgentUpgrade {

    /**
     * @param curVersion the configuration version before the upgrade
     * @param props the agent's installed properties
     * @return true if the worker must restart for the change to take effect
     */
    boolean upgrade(String curVersion, Properties props) throws Exception;
}
