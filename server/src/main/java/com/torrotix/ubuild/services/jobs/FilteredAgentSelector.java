package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.OnlineAgentFilter;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.Collections;
import java.util.Map;

/**
 * Filters a list of agents against a filter.
 */
public class FilteredAgentSelector extends BaseAgentSelector {
    /* the context inside which to filter agents */
    private final LookupContext context;
    
    /* the agents to filter */
    private final Agent[] agents;
    
    /* the agent filter */
    private final AgentFilter filter;
    
    /* the filter context */
    private final Map<String, Object> filterContext;
    
    /**
     * Constructor
     * @param agents running agents
     */
    public FilteredAgentSelector(Agent[] agents, AgentFilter filter) {
        // no local context
        this(agents, filter, null);
    }
    
    /**
     * Constructor
     * @param agents running agents
     * @param context the lookup context
     */
    public FilteredAgentSelector(Agent[] agents, AgentFilter filter, LookupContext context) {
        // no filter context
        this(agents, filter, context, null);
    }
    
    /**
     * Constructor
     * @param agents running agents
     * @param context the lookup context
     * @param filterContext the filter context
     */
    public FilteredAgentSelector(Agent[] agents, AgentFilter filter, LookupContext context,
            Map<String, Object> filterContext) {
        this.agents = agents;
        this.filter = filter;
        // Either context may be null. getSelectedAgents binds the lookup context even when it is
        // null.
        this.context = context;
        this.filterContext = filterContext;
    }

    /**
     * @return array of agents specified in the filter, and then filtered a second time
     * to make sure that they are available.
     * @throws RequiredAgentOfflineException if all agents specified are not online
     */
    @Override
    public Agent[] getSelectedAgents() throws RequiredAgentOfflineException {
        // The caller's binding is saved so that it can be restored once filtering is done.
        LookupContext priorContext = LookupContext.getCurrent();
        LookupContext.bind(context);
        try {
            // The definition filter runs before the online filter, so the availability check sees
            // only agents that are both chosen and online.
            Agent[] filteredAgents = filter.filter(agents, filterContext);
            
            filteredAgents = new OnlineAgentFilter().filter(
                    filteredAgents, filterContext);
            
            // check if there are agents left and throw
            // exception if not
            validateAgentsAreAvailable(filteredAgents, filter);
            
            return filteredAgents;
        }
        finally {
            // With no prior context the thread is left unbound; otherwise the caller's context is
            // put back, even after an exception.
            LookupContext.unbind();
            if (priorContext != null) {
                LookupContext.bind(priorContext);
            }
        }
    }

    @Override
    public LookupContext getContext() {
        return context;
    }

    public Agent[] getAgents() {
        return agents;
    }

    public Map<String, Object> getFilterContext() {
        // Callers get a read-only view; a null filter context stays null.
        return filterContext == null ? null : Collections.unmodifiableMap(filterContext);
    }
    
    public AgentFilter getAgentFilter() {
        return filter;
    }
}
