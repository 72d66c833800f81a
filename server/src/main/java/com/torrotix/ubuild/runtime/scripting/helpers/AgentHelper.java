/*
 * Gives scripts ways to find agents and to narrow agent arrays. The current agent comes from the
 * current lookup context or, failing that, the current job trace; agent lists come from the
 * endpoint ids the agent manager reports online for a pool. Each filter method builds a new array
 * holding the agents that pass, in input order, so calls can be chained, for example
 * filterOnPropertyValue(filterOnline(agents), "os", "linux"), and the result then passed to
 * sortAgentsByName and getNames.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AgentHelper {
    /**
     * Returns null when neither the lookup context nor the current job trace supplies an agent.
     */
    public static Agent getCurrent() {
        Agent agent = null;
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            agent = context.getAgent();
        }

        if (agent == null) {
            // fall back to the agent of the current job trace
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                agent = jobTrace.getAgent();
            }
        }

        return agent;
    }

    public static Agent[] getOnlineConfiguredAgents(AgentPool environment) {
        String[] endpoints = AgentManager.getInstance().getOnlineEndpointArray(environment);
        return endpointsToAgents(endpoints);
    }

    public static Agent[] endpointsToAgents(String[] endpointIds) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();

        // Endpoint ids with no stored agent are skipped, so the result can be shorter than the
        // input.
        for (String endpointId : endpointIds) {
            Agent agent;
            try {
                agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);
            }
            catch (PersistenceException e) {
                // The checked persistence exception is rethrown unchecked, which ends the whole
                // conversion at the first failed lookup.
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }

            if (agent != null) {
                resultList.add(agent);
            }
        }

        return resultList.toArray(new Agent[resultList.size()]);
    }

    public static String[] getNames(Agent[] agents) {
        ArrayList<String> resultList = new ArrayList<String>();

        // Null slots are skipped, so the names array can be shorter than agents.
        for (Agent agent : agents) {
            if (agent != null) {
                resultList.add(agent.getName());
            }
        }

        String[] agentNames = new String[resultList.size()];
        resultList.toArray(agentNames);
        return agentNames;
    }

    public static Agent[] sortAgentsByName(Agent[] agents) {
        // Sorts the given array in place and returns that same array, so the caller's array is
        // reordered too.
        Arrays.sort(agents, new Persistent.NameComparator());
        return agents;
    }

    public static Agent[] filterOnline(Agent[] agents) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            AgentStatus status = AgentManager.getInstance().getAgentStatus(agent.getEndpointId());
            // An agent the manager has no status for is dropped, as is one that is online but not
            // configured.
            if (status != null && status.isConfigured() && status.isOnline()) {
                resultList.add(agent);
            }
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public static Agent[] filterOnProperty(Agent[] agents, String propertyName) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            if (agent.hasPropertyValue(propertyName)) {
                resultList.add(agent);
            }
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public static Agent[] filterOnPropertyValue(Agent[] agents, String propertyName, String propertyValue) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue pv = agent.getPropertyValue(propertyName);

            // A null propertyValue selects agents that lack the property; otherwise the value must
            // be exactly equal, so "linux" selects an agent whose value is "linux" but not one
            // with "Linux".
            if ((propertyValue == null && pv == null) ||
                    propertyValue != null && pv != null && propertyValue.equals(pv.getValue())) {
                resultList.add(agent);
            }
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public static Agent[] filterOnPropertyCaseInsensitiveValue( 
            Agent[] agents, String propertyName, String propertyValue) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue pv = agent.getPropertyValue(propertyName);

            // Same rule as filterOnPropertyValue but ignoring case, so "linux" also selects
            // "Linux" and "LINUX".
            if ((propertyValue == null && pv == null) ||
                    propertyValue != null && pv != null 
                    && propertyValue.equalsIgnoreCase(pv.getValue())) {
                resultList.add(agent);
            }
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    public static Agent[] filterOnPropertyValueMatches(
            Agent[] agents, String propertyName, String regex) {

        ArrayList<Agent> resultList = new ArrayList<Agent>();
        // The pattern is compiled once for all agents and must match the whole property value;
        // agents without the property are excluded.
        Pattern pattern = Pattern.compile(regex);

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue value = agent.getPropertyValue(propertyName);

            if ((value != null) && pattern.matcher(value.getValue()).matches()) {
                resultList.add(agent);
            }
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
}
