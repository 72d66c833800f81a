package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.agent.Agent;

import java.io.IOException;

/**
 * Allows the get and set of agent variables.
 */
public final class AgentVarHelper {
    /**
     * Every static method delegates to this one shared implementation instance.
     */
    private static AgentVarHelperImplementation implementation = new AgentVarHelperImplementation();

    /**
     * @param varName the variable name
     * @return null if the job has not been started or if the agent reference is not available
     * @throws IOException
     */
    public static String getCurrentAgentVar(final String varName) throws IOException {
        return implementation.getCurrentAgentVar(varName);
    }

    /**
     * @param agent the agent
     * @param varName the variable name
     * @return null if the agent reference is not available
     * @throws IOException
     */
    public static String getAgentVar(final Agent agent, final String varName) throws IOException {
        return implementation.getAgentVar(agent, varName);
    }


    /**
     * Execute only if there is a JobTrace containing an agent reference.
     * @param varName
     * @param varValue
     * @return true if the value is set
     * @throws IOException
     */
    public static boolean setCurrentAgentVar(final String varName, final String varValue) throws IOException {
        // Returns false without writing anything when the name is blank or the current job trace
        // has no agent.
        return implementation.setCurrentAgentVar(varName, varValue);
    }


    private AgentVarHelper() {
    }
}
