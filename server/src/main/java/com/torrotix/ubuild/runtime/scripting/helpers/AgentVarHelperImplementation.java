package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.property.PropertyValue;

import java.io.IOException;

public class AgentVarHelperImplementation {
    /**
     * @param name the variable name
     * @return null if the job has not been started or if the agent reference is not available
     */
    public String getCurrentAgentVar(final String name) {
        String varValue = null;

        final JobTrace jobTrace = JobTraceLookup.getCurrent();
        // Both the job trace and its agent must be present; otherwise null is returned.
        if (jobTrace != null && jobTrace.getAgent() != null) {
            varValue = getAgentVar(jobTrace.getAgent(), name);
        }

        return varValue;
    }

    /**
     * @param agent the agent
     * @param name the variable name
     * @return null if the agent reference is not available
     */
    public String getAgentVar(final Agent agent, final String name) {
        String varValue = null;
    
        if (agent != null) {
            final PropertyValue value = agent.getPropertyValue(name);
            if (value != null) {
                varValue = value.getValue();
            }
        }

        return varValue;
    }

    /**
     * Execute only if there is an agent reference.
     * @param name
     * @param value
     * @return true if the value is set
     * @throws IOException
     */
    public boolean setCurrentAgentVar(final String name, final String value) throws IOException {
        boolean isSet = false;
        // Null, empty and whitespace-only names are rejected, and false is returned.
        if (name != null && name.trim().length() != 0) {
            // Only the job trace's agent is used here, unlike AgentHelper.getCurrent, which checks
            // the lookup context first.
            final JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                final Agent agent = jobTrace.getAgent();
                if (agent != null) {
                    // An existing property keeps its secure flag; a new one is created as not
                    // secure.
                    final PropertyValue existingValue = agent.getPropertyValue(name);
                    if (existingValue != null) {
                        agent.setPropertyValue(name, value, existingValue.isSecure(), true);
                    }
                    else {
                        agent.setPropertyValue(name, value, false, true);
                    }
                    // Returns true once the set call returns, whether or not the value actually
                    // changed.
                    isSet = true;
                }
            }
        }

        return isSet;
    }
}
