/*
 * Picks agents by running the configured endpoints through an AgentFilter, then keeping only the
 * online ones. All of this happens under a given lookup context, and any earlier context is
 * restored afterwards.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.OnlineAgentFilter;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.helpers.AgentHelper;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * AgentFilterAgentSelector implements AgentSelector interface
 */
public class AgentFilterAgentSelector
    extends BaseAgentSelector
{
    /**
     * LOG
     */
    private static final Logger log = Logger.getLogger(AgentFilterAgentSelector.class);

    /**
     * agent filter
     */
    private final AgentFilter filter;

    /**
     * lookup context
     */
    private final LookupContext context;

    /**
     * filter context
     */
    private final Map<String, Object> filterContext;

    /**
     * Constructor 
     * @param filter
     * @param context
     * @param filterContext
     */
    public AgentFilterAgentSelector(AgentFilter filter, LookupContext context,
            Map<String, Object> filterContext) {
        this.filter = filter;
        this.context = context;
        this.filterContext = filterContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Agent[] getSelectedAgents() throws RequiredAgentOfflineException {
        Agent[] agentArray = null;

        LookupContext prevContext = LookupContext.getCurrent();
        // The filter runs with this selector's context bound. The finally unbinds it and rebinds
        // any context that was current before, whether the call succeeds or fails.
        LookupContext.bind(context);
        try {
            AgentManager am = AgentManager.getInstance();
            String[] endpointArray = am.getConfiguredEndpointArray();

            // filter the agent list
            agentArray = AgentHelper.endpointsToAgents(endpointArray);
            agentArray = filter.filter(agentArray, filterContext);
            // The count is logged after the configured filter but before the online filter. For
            // example, 5 configured endpoints with 3 matching log "Found 3" even if only 2 of them
            // are online and returned.
            if (log.isDebugEnabled()) {
                log.debug("Found " + agentArray.length + " agent(s)");
            }

            // check for online
            agentArray = new OnlineAgentFilter().filter(agentArray, filterContext);
            // The online list is then checked by validateAgentsAreAvailable against the original
            // filter.
            validateAgentsAreAvailable(agentArray, filter);
        } catch (RequiredAgentOfflineException e) {
            // RequiredAgentOfflineException passes through unchanged, so callers can tell it
            // apart. Any other exception is wrapped as a RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LookupContext.unbind();
            if (prevContext != null) {
                LookupContext.bind(prevContext);
            }
        }

        return agentArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LookupContext getContext() {
        return context;
    }

    public Map<String, Object> getFilterContext() {
        // Returns a read-only view, or null when no filter context was given.
        return filterContext == null ? null : Collections.unmodifiableMap(filterContext);
    }

    public AgentFilter getAgentFilter() {
        return filter;
    }
}
