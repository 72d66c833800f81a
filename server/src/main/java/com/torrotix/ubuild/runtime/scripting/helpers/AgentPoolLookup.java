/*
 * Returns the agent pool held by the current lookup context, or null when there is no context.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

public final class AgentPoolLookup {
    public static AgentPool getCurrent() {
        AgentPool result = null;
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getAgentPool();
        }

        return result;
    }

    /**
     * Private so the class is used only through its static method.
     */
    private AgentPoolLookup() {
    }
}
