/*
 * Exposes agent counts from the shared AgentManager instance, which is fetched once at
 * construction, as bean-style getters.
 */
package com.torrotix.ubuild.web.components;

import com.torrotix.ubuild.services.agent.AgentManager;

public class AgentInfo {
    
    private AgentManager manager;
    
    public AgentInfo() {
        manager = AgentManager.getInstance();
    }
    
    public int getConfiguredAgentCount() {
        return manager.getCurrentNumberOfConfiguredAgents();
    }
    
    public int getBadVersionAgentCount() {
        String[] array = manager.getVersionMismatchAgentNameArray();

        // A null name array counts as zero mismatched agents rather than failing.
        return array == null ? 0 : array.length;
    }
}
