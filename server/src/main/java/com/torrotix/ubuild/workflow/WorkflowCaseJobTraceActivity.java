/*
 * Runs a job trace that the activity creates by name, with no job config, using an agent filter, a
 * working directory and an agent selector factory fixed at construction. execute stores and
 * commits the trace with its "work.dir.path" property set, binds a LookupContext while the agent
 * selector is built and the trace runs, and commits again afterwards. A
 * RequiredAgentOfflineException leads to a reschedule when the workflow allows one; otherwise it
 * fails the trace, as any other exception does. Subclasses can supply a context map for
 * agent-filter evaluation.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.Map;

import org.apache.log4j.Logger;

public class WorkflowCaseJobTraceActivity extends JobTraceActivity {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(WorkflowCaseJobTraceActivity.class);

    private final AgentFilter agentFilter;

    /**
     * Written onto the trace as "work.dir.path", which WorkDirFactory.getWorkDir reads before any
     * configuration.
     */
    private final String workDir;

    private final AgentSelectorFactory agentSelectorFactory;

    public WorkflowCaseJobTraceActivity(
            String name,
            UBuildWorkflowExecutionContextFactory contextFactory,
            AgentResourceRequestFactory agentResourceRequestFactory,
            AgentFilter agentFilter,
            String workDir,
            AgentSelectorFactory agentSelectorFactory) {
        super(name, contextFactory, agentResourceRequestFactory);

        this.agentFilter = agentFilter;
        this.workDir = workDir;
        this.agentSelectorFactory = agentSelectorFactory;
    }

    protected AgentFilter getAgentFilter() {
        return agentFilter;
    }

    protected String getWorkDir() {
        return workDir;
    }

    protected AgentSelectorFactory getAgentSelectorFactory() {
        return agentSelectorFactory;
    }

    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = null;
        log.trace("Executing " + getClass().getSimpleName());

        // A system unit of work, closed in the finally block whatever the outcome.
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();

        WorkflowDefinitionJobTrace jobTrace = null;
        try {
            // The null config marks a trace that comes from no job configuration.
            jobTrace =
                    workflowContext.createWorkflowDefinitionJobTrace(null, getName());

            jobTrace.setProperty("work.dir.path", workDir);

            jobTrace.store();
            // Committing before agent selection keeps the trace persisted even when selection or
            // execution fails.
            uow.commit();

            // Bind this to the LookupContext
            LookupContext.bind(new LookupContext(jobTrace));

            // The inner finally unbinds the context even when building the selector or running the
            // trace throws.
            try {
                Map<String, Object> filterContextMap = getAgentFilterContextMap(workflowContext);
                AgentSelector agentSelector =
                        getAgentSelectorFactory().getAgentSelectorForJob(
                                jobTrace.getName(), getAgentFilter(), filterContextMap, jobTrace);
                status = executeJobTrace(workflowContext, jobTrace, agentSelector);
            } finally {
                LookupContext.unbind();
            }

            // Persists the changes made while the trace ran.
            uow.commit();
        }
        catch (RequiredAgentOfflineException e) {
            e.printStackTrace();
            // When the workflow can be rescheduled, EXECUTING keeps the activity open until the
            // rescheduled run; otherwise the trace is failed and the activity closes.
            if (workflowContext.isReschedulable()) {
                String eventName = "Activity " + getName() + " [" + getId() + "]";
                workflowContext.rescheduleActivity(eventName);
                status = ExecutionStatus.EXECUTING;
            }
            else {
                workflowContext.completeJobTrace(jobTrace, JobStatusEnum.FAILED);
                uow.commit();
                status = ExecutionStatus.CLOSED;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // A null trace means creating it failed, so a separate initialization-failure trace
            // records the error instead.
            if (jobTrace == null) {
                workflowContext.createJobTraceForJobInitializationFailure(null);
            }
            else {
                workflowContext.completeJobTrace(jobTrace, JobStatusEnum.FAILED);
            }
            uow.commit();
            status = ExecutionStatus.CLOSED;
        }
        finally {
            uow.close();
        }

        return status;
    }

    /**
     * Allows a subclass to provide a map of objects to the {@link AgentSelector} used for
     * {@link AgentFilter} expression evaluation.
     * 
     * @param workflowContext The current workflow execution context
     * @return the context map, or null if there is none
     */
    protected Map<String, Object> getAgentFilterContextMap(
            UBuildWorkflowExecutionContext workflowContext) {
        // The null default is passed unchanged to the agent selector factory.
        return null;
    }

}
