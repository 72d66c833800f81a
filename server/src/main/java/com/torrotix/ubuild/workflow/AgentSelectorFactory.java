/*
 * Turns an agent filter, plus an optional earlier job trace, into an AgentSelector for a whole job
 * or for one iteration of a job. Both public methods check the earlier trace first: if it recorded
 * an agent, the run is pinned to that same agent. Otherwise the filter's concrete type decides. A
 * fixed filter gives a fixed selector, pool and any-agent filters give a dynamic filter selector,
 * and iteration plans that need unique agents go to selectors that spread iterations across
 * agents. A null filter gives a null selector, and any other filter type throws
 * IllegalArgumentException.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.ubuild.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.workflow.AgentPoolJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.JobIterationPlan;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.helpers.AgentHelper;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentFilterAgentSelector;
import com.torrotix.ubuild.services.jobs.AgentPoolIterationAgentSelector;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.FixedAgentSelector;
import com.torrotix.ubuild.services.jobs.FixedFilteredIterationUniqueAgentSelector;

import java.io.Serializable;
import java.util.Map;

/**
 * Creates an AgentSelector from an AgentFilter.
 */
public class AgentSelectorFactory implements Serializable {
    private static final long serialVersionUID = 1L;

    
    /**
     * Creates an AgentSelector that is appropriate for the input AgentFilter type
     * @param filter The AgentFilter to interpret
     * @return The agent selector created
     */
    public AgentSelector getAgentSelectorForJob(String jobName, AgentFilter filter,
                                                Map<String, Object> filterContext,
                                                JobTrace matchingJobTrace)
    throws RequiredAgentOfflineException {
        AgentSelector agentSelector = null;
    
        // A matching trace that has an agent takes precedence over the filter entirely, so the job
        // goes back onto the agent recorded there; a trace without an agent falls through to the
        // filter.
        if (matchingJobTrace != null && matchingJobTrace.getAgent() != null) {
            Agent[] agents = new Agent[] { matchingJobTrace.getAgent() };
            agentSelector = new FixedAgentSelector(agents, true);
        }
        else {
            // Without a filter no selector is built, so callers of this method must be ready for a
            // null result.
            if (filter == null) {
                agentSelector = null;
            }
            else if (filter instanceof AgentFilterImplFixed) {
                AgentFilterImplFixed fixedFilter = (AgentFilterImplFixed) filter;
                Agent[] agents = fixedFilter.getAgents();
                agentSelector = new FixedAgentSelector(agents, true);
            }
            else if (filter instanceof AgentPoolFilter || filter instanceof AgentFilterImplAny) {
                // The current LookupContext and the caller's filterContext are handed to the
                // selector together with the filter, which it then uses to choose among the
                // configured agents.
                LookupContext context = LookupContext.getCurrent();
                // Select (dynamically) from among the agents configured in the job
                agentSelector = new AgentFilterAgentSelector(filter, context, filterContext);
            }
            else {
                // Filter subclasses other than fixed, pool and any are rejected here rather than
                // mapped to some default selector.
                throw new IllegalArgumentException("Unable to create a AgentSelector for filter " + filter);
            }
        }
    
        return agentSelector;
    }

    /**
     * For an iteration of a job
     * @param filter The AgentFilter to interpret
     * @return The agent selector created
     */
    public AgentSelector getAgentSelectorForJobIteration(String jobName, AgentFilter filter,
                                                         Map<String, Object> filterContext,
                                                         JobTrace matchingJobTrace,
                                                         JobIterationPlan iterationPlan,
                                                         Integer iteration)
    throws RequiredAgentOfflineException {
        AgentSelector agentSelector = null;

        // Same precedence as for a whole job: a matching trace with an agent pins this iteration
        // to that agent before the filter or iteration plan is looked at.
        if (matchingJobTrace != null && matchingJobTrace.getAgent() != null) {
            Agent[] agents = new Agent[] { matchingJobTrace.getAgent() };
            agentSelector = new FixedAgentSelector(agents, true);
        }
        else {
            if (filter == null) {
                agentSelector = null;
            }
            else if (filter instanceof AgentFilterImplFixed) {
                // The fixed-filter test comes before the unique-agents test, so a fixed filter
                // always goes through the fixed-filter helper, which makes its own unique-agents
                // decision.
                AgentFilterImplFixed fixedFilter = (AgentFilterImplFixed) filter;
                agentSelector =
                        getAgentSelectorForJobIterationWithFixedFilter(jobName, fixedFilter,
                                                                       filterContext,
                                                                       matchingJobTrace,
                                                                       iterationPlan, iteration);
            }
            else if (iterationPlan != null && iterationPlan.isRunningOnUniqueAgents()) {
                // Reached only for filters that are not fixed. Any such filter type is accepted
                // here, not only pool and any-agent filters, because the helper reads a pool only
                // from an AgentPoolFilter and treats every other filter as having no pool.
                agentSelector =
                        getAgentSelectorForUniqueAgentJobIteration(jobName, filter,
                                                                   filterContext, matchingJobTrace,
                                                                   iterationPlan, iteration);
            }
            else if (filter instanceof AgentPoolFilter || filter instanceof AgentFilterImplAny) {
                // Iterations that do not need unique agents pick dynamically, exactly as a whole
                // job would.
                LookupContext context = LookupContext.getCurrent();

                // Select (dynamically) from among the agents configured in the job
                agentSelector = new AgentFilterAgentSelector(filter, context, filterContext);
            }
            else {
                throw new IllegalArgumentException("Unable to create a AgentSelector for filter " + filter);
            }
        }

        return agentSelector;
    }

    /**
     * Get the agent selection for an iteration with a fixed filter
     * @param fixedFilter The filter to interpret
     * @param iterationPlan must be non-null
     * @return The agent selector for this case
     */
    private AgentSelector getAgentSelectorForJobIterationWithFixedFilter(String jobName,
                                                                         AgentFilterImplFixed fixedFilter,
                                                                         Map<String, Object> filterContext,
                                                                         JobTrace matchingJobTrace,
                                                                         JobIterationPlan iterationPlan,
                                                                         Integer iteration)
    throws RequiredAgentOfflineException {
        AgentSelector agentSelector;
        // The iteration plan must be non-null here and is checked before anything else. A null
        // plan fails at this point instead of when isRunningOnUniqueAgents is called further down.
        Check.nonNull(iterationPlan, "job iteration plan");

        Agent[] agents = fixedFilter.getAgents();
        
        // Only when each iteration needs its own agent is a selector built that knows the
        // iteration index; otherwise any of the fixed agents will do.
        if (iterationPlan.isRunningOnUniqueAgents()) {
            LookupContext lookupContext = LookupContext.getCurrent();

            // Pool-based plans get a selector that is given the pool plan itself along with the
            // fixed filter's agents, so the choice can follow the plan.
            if (iterationPlan instanceof AgentPoolJobIterationPlan) {
                AgentPoolJobIterationPlan agentPoolIterationPlan = (AgentPoolJobIterationPlan)iterationPlan;
                agentSelector =
                        new AgentPoolIterationAgentSelector(agentPoolIterationPlan, jobName,
                                                            iteration,
                                                            agents,
                                                            fixedFilter,
                                                            filterContext, lookupContext);
            }
            else {
                // Each iteration of the job must run on a unique agent
                int iterations = iterationPlan.getIterations();
                // Other plans supply the iteration count directly, and the selector spreads that
                // many iterations over the fixed filter's agents.
                agentSelector =
                        new FixedFilteredIterationUniqueAgentSelector(jobName,
                                                                      iterations, iteration,
                                                                      agents,
                                                                      fixedFilter,
                                                                      filterContext, lookupContext);
            }
        }
        else {
            // Since it doesn't matter which agent it runs on, and we already know
            // which agents can be used from the fixed filter, use any of them.
            agentSelector = new FixedAgentSelector(agents, true);
        }
        
        return agentSelector;
    }

    /**
     * Get the agent selector for a job/iteration that runs on unique agents of an agent pool
     * @param filter The filter to interpret
     * @param iterationPlan must be non-null
     * @return The agent selector for this case
     */
    private AgentSelector getAgentSelectorForUniqueAgentJobIteration(String jobName,
                                                                     AgentFilter filter,
                                                                     Map<String, Object> filterContext,
                                                                     JobTrace matchingJobTrace,
                                                                     JobIterationPlan iterationPlan,
                                                                     Integer iteration)
    throws RequiredAgentOfflineException {
        LookupContext lookupContext = LookupContext.getCurrent();
        
        AgentManager agentManager = AgentManager.getInstance();
        // An any-agent filter has no pool; a null pool stands for all agents.
        AgentPool agentPool = filter instanceof AgentPoolFilter ? ((AgentPoolFilter) filter).getAgentPool() : null;

        // For an agent-pool plan the number of iterations comes from the pool itself rather than
        // from the plan: one iteration per endpoint.
        String[] endpoints = null;
        int iterations;
        if (iterationPlan instanceof AgentPoolJobIterationPlan) {
            AgentPoolJobIterationPlan agentPoolIterationPlan = (AgentPoolJobIterationPlan)iterationPlan;
            // Plans that require all agents count every configured endpoint, including ones that
            // are offline. Other pool plans count only online ones. For example, a pool with 5
            // configured agents of which 3 are online gives 5 iterations in the first case and 3
            // in the second.
            if (agentPoolIterationPlan.isRequiringAllAgents()) {
                endpoints = agentManager.getConfiguredEndpointArray(agentPool);
            }
            else {
                endpoints = agentManager.getOnlineEndpointArray(agentPool);
            }
            iterations = endpoints.length;
        }
        else {
            // Non-pool plans still draw candidates from all configured endpoints of the pool (or
            // of all agents when the pool is null), but the iteration count is whatever the plan
            // states.
            endpoints = agentManager.getConfiguredEndpointArray(agentPool);
            iterations = iterationPlan.getIterations();
        }
        
        // The endpoint names are converted into Agent objects so the selector receives the same
        // kind of candidate array as the fixed-filter path.
        Agent[] agents = AgentHelper.endpointsToAgents(endpoints);
        // The selector gets the full candidate list, the total iteration count and this
        // iteration's index, so it can give each iteration a different agent.
        return new FixedFilteredIterationUniqueAgentSelector(jobName, iterations, iteration, agents,
                                                             filter, filterContext, lookupContext);
    }
}
