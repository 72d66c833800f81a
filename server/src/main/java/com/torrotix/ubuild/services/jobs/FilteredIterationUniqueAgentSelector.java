package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.OnlineAgentFilter;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.Collections;
import java.util.Map;

/**
 * AgentSelector used in iterations to make sure that each agent is unique. 
 */
public abstract class FilteredIterationUniqueAgentSelector extends BaseAgentSelector {
    /* the name of the child job */
    private final String jobName;
    
    /* the index of the iteration run */
    private final int iteration;
    
    /* the agents to filter */
    private final Agent[] agents;

    /* the agent filter */
    private final AgentFilter filter;
    
    /* the filter context */
    private final Map<String, Object> filterContext;
    
    /* the context inside which to filter agents */
    private final LookupContext context;

    /**
     * Constructor
     * @param jobName name of this child job
     * @param iteration index of the iteration run
     * @param endpoints running endpoints
     * @param filter the agent filter
     * @param context the lookup context
     * @param filterContext the filter context
     */
    public FilteredIterationUniqueAgentSelector(
            String jobName, int iteration, Agent[] endpoints, AgentFilter filter, Map<String, Object> filterContext, LookupContext context) {
        this.jobName = jobName;
        this.agents = endpoints;
        this.iteration = iteration;
        this.filter = filter;
        this.filterContext = filterContext;
        this.context = context;
    }

    /**
     * @return array of agents specified in the filter, and then filtered a second time
     * to make sure that they are available. Throws exception if all agents specified 
     * are not available.
     */
    @Override
    public Agent[] getSelectedAgents() throws RequiredAgentOfflineException {
        Agent[] selectedAgents = null;
        
        // The caller's binding is saved so that it can be restored after filtering.
        LookupContext priorContext = LookupContext.getCurrent();
        LookupContext.bind(context);
        try {
            Agent[] agentArray = filter.filter(agents, filterContext);
            
            // An empty or null filter result fails here with its own message, so subclasses never
            // receive an empty filtered array from this path.
            if (agentArray == null || agentArray.length == 0) {
                throw new RequiredAgentOfflineException(
                        "Agent filter for iterated job '" 
                        + jobName + "' did not return agents.");
            }
            
            // Derived from the filtered array, so the online array is never longer than it.
            Agent[] onlineEndpointArray = 
                new OnlineAgentFilter().filter(agentArray, filterContext);
            
            // The subclass decides whether offline agents fail the run and which array is
            // returned.
            selectedAgents = getFinalSelectedAgents(agentArray, onlineEndpointArray);
        }
        catch (PersistenceException e) {
            // The method declares only RequiredAgentOfflineException, so persistence failures are
            // wrapped unchecked. The finally block still restores the context.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            LookupContext.unbind();
            if (priorContext != null) {
                LookupContext.bind(priorContext);
            }
        }
        return selectedAgents;
    }

    /**
     * Determines the final list of agents that the job will run on using the supplied parameters.
     * The parameters were determined using the agent filter.
     * @param filteredAgentArray the agents determined from filtering  
     * @param onlineAgentArray the currently online agents
     * @return the final list of selected agents
     * @throws RequiredAgentOfflineException if agents were offline
     */
    protected abstract Agent[] getFinalSelectedAgents(Agent[] filteredAgentArray,
             Agent[] onlineAgentArray) throws RequiredAgentOfflineException, PersistenceException;

    /**
     * @return the job name
     */
    public String getJobName() {
        return jobName;
    }

    @Override
    public LookupContext getContext() {
        return context;
    }
    
    public AgentFilter getAgentFilter() {
        return filter;
    }
    
    public Map<String, Object> getFilterContext() {
        return filterContext == null ? null : Collections.unmodifiableMap(filterContext);
    }
    
    public Agent[] getAgents() {
        // Each call returns a new copy, so callers cannot change the array held here.
        Agent[] endpointsCopy = new Agent[agents.length];
        System.arraycopy(agents, 0, endpointsCopy, 0, agents.length);
        return endpointsCopy;
    }
    
    public int getIteration() {
        return iteration;
    }
}
