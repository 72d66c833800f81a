package com.torrotix.ubuild.workflow;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTraceIterationFinder;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates AgentFilters from several sources ordered by specificity.<br>
 * The order of lookup is first the agent filter id saved in the context from Force Run Iteration, then from
 * the job configuration, then from the project property, then from a parent job.
 */
public class AgentFilterFactory {

    protected static final Logger log = Logger.getLogger(AgentFilterFactory.class);

    private final AgentFactory agentFactory;

    public AgentFilterFactory() {
        this(AgentFactory.getInstance());
    }

    protected AgentFilterFactory(AgentFactory agentFactory) {
        this.agentFactory = agentFactory;
    }

    /**
     * Creates AgentFilters from several sources ordered by specificity.<br>
     * The order of lookup is first the agent filter id saved in the context from Force Run Iteration, then from
     * the job configuration, then from the project property, then from a parent job.
     *
     * @param workflowContext The context in which this is invoked.
     * @param workflowDefinitionJobConfig The job for which this is created.
     * @return The filter or null if there is none.
     */
    public AgentFilter createAgentFilter(UBuildWorkflowExecutionContext workflowContext,
                                        WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        // The first non-null source wins, so an agent id left in the context overrides the job's
        // own filter, the project property and every parent. The parent lookup runs only after all
        // three of those come back empty.
        AgentFilter filter = getFixedAgentFilterFromContext(workflowContext);

        if (filter == null) {
            filter = getAgentFilterFromConfiguration(workflowDefinitionJobConfig);
        }

        if (filter == null) {
            filter = getAgentFilterFromProperty(workflowDefinitionJobConfig);
        }

        if (filter == null) {
            try {
                WorkflowCase workflowCase = workflowContext.getWorkflowCase();
                Integer iteration = workflowContext.getJobIteration();
                filter = getParentAgentFilter(workflowCase, workflowDefinitionJobConfig, iteration);
            }
            catch (PersistenceException e) {
                // The checked exception is rethrown unchecked with its cause kept, so callers need
                // not declare PersistenceException.
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }

        return filter;
    }

    /**
     * Attempts to find the fixed filter id saved in the context.  This is there in certain cases where the job is run
     * with a <b>Run Iteration</b> and we don't know which agent should be used for the run.
     *
     * @param workflowContext The context
     * @return AgentFilterImplFixed for the id in the context or null if not found.
     */
    protected AgentFilter getFixedAgentFilterFromContext(UBuildWorkflowExecutionContext workflowContext) {
        AgentFilter filter = null;
        try {
            // A malformed id fails the whole lookup with an unchecked exception. It does not fall
            // through to the configured filter or the other sources.
            Long agentId = workflowContext.getAgentId();
            if (agentId != null) {
                try {
                    // If the agent cannot be restored the failure propagates, and no other source
                    // is tried.
                    Agent agent = agentFactory.restore(agentId);
                    filter = new AgentFilterImplFixed(agent);
                }
                catch (PersistenceException e) {
                    log.error("Error restoring the agent for agent selection using id " + agentId);
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        catch (NumberFormatException e) {
            log.error("Error parsing the runtime property containing the agent id for agent selection.");
            throw new RuntimeException(e);
        }
        return filter;
    }

    /**
     * Returns the agent filter from the configuration of the given job.
     *
     * @param workflowDefinitionJobConfig the job for which this is created
     * @return the agent filter or null if no filter is defined
     */
    protected AgentFilter getAgentFilterFromConfiguration(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        AgentFilter filter = workflowDefinitionJobConfig.getJobAgentFilter();

        // Callers always get the result of duplicate(), never the instance held by the job config;
        // a job with no filter yields null.
        return filter == null ? null : filter.duplicate();
    }

    /**
     * Looks for the property which specifies the agent pool for a job from the project properties.
     *
     * @param workflowDefinitionJobConfig The job for which this is created.
     * @return An AgentFilter for the agent pool or null if none is specified.
     */
    protected AgentFilter getAgentFilterFromProperty(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        AgentFilter filter = null;

        String agentProp = workflowDefinitionJobConfig.getAgentProp();
        try {
            // resolve the value of the 'Agent Pool Property' so that we can use it in the search for an agent pool
            String propName = ParameterResolver.resolve(agentProp);
            // A job without the property has no name to look up.
            AgentPool agentPool = propName == null ? null : AgentPoolFactory.getInstance().restoreForName(propName);

            if (agentPool != null) {
                filter = new AgentPoolFilter(agentPool);
            }
        }
        catch (PersistenceException e) {
            // A persistence failure is rethrown unchecked rather than being treated as "no pool".
            log.error("Error restoring the agent pool for agent selection from property " + agentProp);
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        // The error is logged only when a property was configured but no pool matched its resolved
        // name. A job without the property stays silent.
        if (filter == null && agentProp != null) {
            log.error("Error getting Agent.  Agent property could not be resolved.");
        }
        return filter;
    }

    /**
     * Returns the filter for the parent job.  If there is no parent job filter then {@code null} is returned.
     *
     * @param workflowCase The workflow case for context.
     * @param workflowDefinitionJobConfig The job for which this is created.
     * @param iteration The iteration which is going to run.
     * @return The filter or null if there is none.
     */
    protected AgentFilter getParentAgentFilter(WorkflowCase workflowCase,
                                               WorkflowDefinitionJobConfig workflowDefinitionJobConfig, Integer iteration) {
        Vertex<WorkflowDefinitionJobConfig> vertex =
            workflowDefinitionJobConfig.getWorkflowDefinition().getVertex(workflowDefinitionJobConfig);
        // Three passes in order: agents the parents actually ran on in this case, then the
        // parents' configured filters, then the same search up through ancestors. Recorded
        // execution beats configuration. Among several parents, the first one in incoming-arc
        // order that yields a filter wins.
        AgentFilter filter = getParentAgentFilterFromExecution(workflowCase, vertex, iteration);

        if (filter == null) {
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                // See if the parent has a filter
                filter = getAgentFilterFromConfiguration(parentConfig);
                if (filter != null) {
                    break;
                }
            }
        }

        if (filter == null) {
            // The recursion is depth first and stops at the first ancestor that yields a filter. A
            // job with no incoming arcs ends the recursion with null.
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                // Recurse this function to find a parent filter on an ancestor
                filter = getParentAgentFilter(workflowCase, parentConfig, iteration);
                if (filter != null) {
                    return filter;
                }
            }
        }
        return filter;
    }

    /**
     * Checks the iteration that is getting ready to be submitted to create a fixed filter.
     *
     * @param workflowCase The workflow case for context.
     * @param vertex Represents the job which is getting ready to run.
     * @param iteration The iteration to be run next.
     * @return An AgentFilter for the agent for the specific iteration or null if it cannot be found.
     */
    protected AgentFilter getParentAgentFilterFromExecution(WorkflowCase workflowCase,
                                                              Vertex<WorkflowDefinitionJobConfig> vertex, Integer iteration) {
        AgentFilter filter = null;
        for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
            WorkflowDefinitionJobConfig parentJobConfig = parentVertex.getData();
            // Only the direct parents are checked here; ancestors are reached through the
            // recursion in getParentAgentFilter.
            filter = getAgentFilterFromHistory(workflowCase, parentJobConfig, iteration);
            if (filter != null) {
                break;
            }
        }
        return filter;
    }

    /**
     * Looks in the current workflow for the agent that ran for this job for the given iteration.
     *
     * @param workflowCase The current execution case
     * @param workflowDefinitionJobConfig The job
     * @param iteration The iteration
     * @return AgentFilterImplFixed for the agent from prior execution or {@code null} if none is located.
     */
    protected AgentFilter getAgentFilterFromHistory(WorkflowCase workflowCase,
                                                  WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
                                                  Integer iteration) {
        AgentFilter filter = null;
        List<WorkflowDefinitionJobTrace> jobTraceList =
            workflowCase.getJobTraceListForWorkflowDefinitionJobConfig(workflowDefinitionJobConfig);

        if (jobTraceList != null && !jobTraceList.isEmpty()) {
            // With no iteration, or only one trace, the first trace's agent is used. For example,
            // iteration 3 with a single parent trace reuses that trace's agent.
            if (iteration == null || jobTraceList.size() == 1) {
                // A trace with no agent gives null; the remaining traces are not tried.
                if (jobTraceList.get(0).getAgent() != null) {
                    filter = new AgentFilterImplFixed(jobTraceList.get(0).getAgent());
                }
            }
            else if (iteration != null) {
                // With several traces and a known iteration, only the trace for that iteration
                // counts. No match gives null.
                WorkflowDefinitionJobTraceIterationFinder finder = new WorkflowDefinitionJobTraceIterationFinder();
                WorkflowDefinitionJobTrace jobTrace = finder.findJobTraceForIteration(jobTraceList, iteration);
                if (jobTrace != null) {         // we found the job trace, so extract the agent filter from it
                    if (jobTrace.getAgent() != null) {
                        filter = new AgentFilterImplFixed(jobTrace.getAgent());
                    }
                }
            }
        }
        return filter;
    }
}
