/*
 * Runs one configured job of a workflow. Only the job config id is kept as an activity property,
 * and the config is restored from persistence on each execute. execute binds a LookupContext for
 * the case and config; executeJob then closes at once if a matching trace already succeeded, or
 * else reuses or creates a trace and picks an agent selector. executeJobTrace evaluates the
 * pre-condition, then runs the first step with no agent, asks for an agent lock, or runs on an
 * agent that is already selected. Set-up failures end as a reschedule or as a job initialization
 * failure.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import org.apache.log4j.Logger;

public class WorkflowDefinitionJobConfigActivity extends JobTraceActivity {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(WorkflowDefinitionJobConfigActivity.class);

    public WorkflowDefinitionJobConfigActivity(String name,
            UBuildWorkflowExecutionContextFactory contextFactory,
            AgentResourceRequestFactory agentResourceRequestFactory,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        super(name, contextFactory, agentResourceRequestFactory);
        // Only the id is kept, as a string property, and the config itself is restored again when
        // the activity executes.
        setWorkflowDefinitionJobConfigId(workflowDefinitionJobConfig.getId());
    }

    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = null;

        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Opened first; the catch just below closes it itself because the later finally that
            // closes it does not cover failures in this lookup.
            LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
            
            WorkflowCase workflowCase;
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig;
            try {
                workflowCase = workflowContext.getWorkflowCase();
                workflowDefinitionJobConfig = getWorkflowDefinitionJobConfig();
            }
            catch (Exception e) {
                logContext.close();
                throw e;
            }

            try {
                log.trace("Executing WorkflowDefinitionJobConfigActivity for '" 
                        + workflowDefinitionJobConfig.getName() 
                        + "' on workflow " + workflowCase.getId());

                LookupContext context = new LookupContext(workflowCase, workflowDefinitionJobConfig);
                // Must be bound before executeJob, since executeJobTrace calls
                // LookupContext.getCurrent() to attach the trace.
                LookupContext.bind(context);

                status = executeJob(workflowContext, workflowDefinitionJobConfig, workflowCase);
            }
            catch (RequiredAgentOfflineException e) {
                // When the workflow can be rescheduled, EXECUTING keeps the activity open for
                // another try; otherwise the error is handled like any other set-up failure.
                if (workflowContext.isReschedulable()) {
                    String eventName = "Workflow [" + workflowContext.getWorkflowCaseId() + 
                    		"], Job [" + workflowDefinitionJobConfig.getId() + "]";
                    workflowContext.rescheduleActivity(eventName);
                    status = ExecutionStatus.EXECUTING;
                }
                else {
                    workflowContext.handleJobInitializationFailure(workflowDefinitionJobConfig, e);
                    status = ExecutionStatus.CLOSED;
                }
            }
            catch (Exception e) {
                workflowContext.handleJobInitializationFailure(workflowDefinitionJobConfig, e);
                status = ExecutionStatus.CLOSED;
            }
            finally {
                // The logging context is closed and the lookup context unbound on every path out
                // of the block above.
                logContext.close();
                
                LookupContext.unbind();
            }

            uow.commit();
        }
        finally {
            uow.close();
        }

        return status;
    }

    protected Long getWorkflowDefinitionJobConfigId() {
        // Long.valueOf throws NumberFormatException when the property is missing or not numeric.
        return Long.valueOf(getProperty(WorkflowConstants.WORKFLOW_DEFINITION_JOB_CONFIG_ID));
    }

    protected void setWorkflowDefinitionJobConfigId(Long id) {
        setProperty(WorkflowConstants.WORKFLOW_DEFINITION_JOB_CONFIG_ID, id.toString());
    }

    protected WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig()
            throws PersistenceException {
        Long id = getWorkflowDefinitionJobConfigId();
        return WorkflowDefinitionJobConfigFactory.getInstance().restore(id);
    }

    protected ExecutionStatus executeJob(UBuildWorkflowExecutionContext workflowContext,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig, WorkflowCase workflowCase)
            throws PersistenceException, RequiredAgentOfflineException,
            Exception {
        ExecutionStatus status = null;

        // When a trace for this config already succeeded, the job closes without running again; an
        // unsuccessful existing trace is reused rather than replaced.
        JobTrace matchingJobTrace = workflowContext.findExistingJobTrace(workflowDefinitionJobConfig);
        if ((matchingJobTrace != null) && matchingJobTrace.isSuccess()) {
            log.trace("WorkflowDefinitionJobConfigActivity already completed by job trace " + matchingJobTrace.getId());
            status = ExecutionStatus.CLOSED;
        }
        else {
            // The cast throws ClassCastException for any other trace type, which execute handles
            // as an initialization failure.
            WorkflowDefinitionJobTrace jobTrace = (WorkflowDefinitionJobTrace) matchingJobTrace;

            if (jobTrace == null) {
                jobTrace = workflowContext.createWorkflowDefinitionJobTrace(workflowDefinitionJobConfig,
                        workflowDefinitionJobConfig.getName());
                jobTrace.store();
                // The new trace is committed before agent selection so that it is persisted even
                // if selection fails.
                UnitOfWork.getCurrent().commit();
            }

            AgentSelector agentSelector;
            // The iteration-specific selector is used only when the config is iterated and the
            // trace has an iteration; for example iteration 0 uses it, while -1 falls through to
            // the plain job selector.
            if (-1 != jobTrace.getIteration() && workflowDefinitionJobConfig.isIterated()) {
                agentSelector = workflowContext.getAgentSelectorForJobIteration(
                        workflowDefinitionJobConfig, jobTrace,
                        jobTrace.getIteration());
            }
            else {
                agentSelector = workflowContext.getAgentSelectorForJob(
                        workflowDefinitionJobConfig, jobTrace);
            }

            status = executeJobTrace(workflowContext,
                             workflowDefinitionJobConfig,
                             workflowCase,
                             jobTrace,
                             agentSelector);
        }

        return status;
    }

    /**
     * Runs the given job trace, either directly or after acquiring an agent.
     * 
     * @param workflowContext
     *            Workflow execution context
     * @return Execution status
     */
    protected ExecutionStatus executeJobTrace(
            UBuildWorkflowExecutionContext workflowContext,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowCase workflowCase,
            WorkflowDefinitionJobTrace jobTrace,
            AgentSelector agentSelector) throws RequiredAgentOfflineException,
            Exception {

        ExecutionStatus executionStatus = null;

        // Records the trace id on the workflow context before anything in the job runs.
        workflowContext.setJobTraceId(jobTrace.getId());

        LookupContext.getCurrent().setJobTrace(jobTrace);

        // Initialize the actual workspace date
        setBuildLifeActualWorkspaceDate(jobTrace);

        // Closed by the outer finally on every exit, including a rethrown failure.
        LoggingContext logContext = workflowContext.createJobLoggingContext();

        try {

            // Set only when the trace ends here (not needed or failed); null leaves the trace open
            // for the step or the lock path to finish.
            JobStatusEnum status = null;

            try {

                // evaluate pre-condition (if it exists)
                JobPreConditionScript preConditionScript =
                        workflowDefinitionJobConfig.getJobPreConditionScript();
                // A pre-condition that evaluates false marks the job NOT_NEEDED and closes the
                // activity; the finally block completes the trace.
                if ((preConditionScript != null) && !preConditionScript.evaluate()) {
                    status = JobStatusEnum.NOT_NEEDED;
                    executionStatus = ExecutionStatus.CLOSED;

                    String message =
                            String.format("Job pre-condition not met for %s (id=%d)",
                                    jobTrace.getName(), jobTrace.getId());

                    log.info(message);
                }
                else if (agentSelector == null) {
                    // Execute the first step
                    executionStatus = executeFirstStep(workflowContext, jobTrace);
                }
                else {
                    // The resolved directory goes into the resource request, so the agent is
                    // requested with a working directory.
                    String workDir = getResolvedWorkDir(jobTrace);

                    AgentResourceRequestFactory agentResourceFactory = getAgentResourceRequestFactory();
                    ResourceRequest resourceRequest = agentResourceFactory.createResourceRequest(
                            workflowContext, agentSelector, workDir);
                    // A null request means no lock is taken: the first selected agent is used at
                    // once, which needs the selector to have at least one selected agent.
                    if (resourceRequest != null) {
                        LockAcquirer lockAcquirer = null;
                        // A workflow-level lock is held by the case, so every job in it shares the
                        // lock; otherwise the trace holds its own lock.
                        if (workflowDefinitionJobConfig.isJobLockForWorkflow()) {
                            lockAcquirer = workflowCase;
                            // Set the agent on the job trace so that all jobs in the
                            // workflow execute on the same agent.
                            if (jobTrace.getAgent() == null) {
                                // The agent is fixed only when the trace has none yet and the
                                // request is based on a dedicated agent.
                                if (agentResourceFactory.isDedicatedAgentBased(agentSelector)) {
                                    // sets the first agent only for a dedicated-agent request
                                    jobTrace.setAgent(agentSelector.getSelectedAgents()[0]);
                                }
                            }
                        }
                        else {
                            lockAcquirer = jobTrace;
                        }
                        acquireAgent(workflowContext, resourceRequest, lockAcquirer, jobTrace);
                        // The first step is not run here; EXECUTING keeps the activity open after
                        // the agent request has been made.
                        executionStatus = ExecutionStatus.EXECUTING;
                    }
                    else {
                        Agent agent = agentSelector.getSelectedAgents()[0];
                        jobTrace.setAgent(agent);
                        workflowContext.setAgentId(agent.getId());

                        executionStatus = executeFirstStep(workflowContext, jobTrace);
                    }
                }
            }
            catch (Exception e) {
                // Marks the trace FAILED so that the finally block completes and commits it before
                // the exception reaches execute, which records an initialization failure.
                status = JobStatusEnum.FAILED;
                executionStatus = ExecutionStatus.CLOSED;
                throw e;
            }
            finally {
                if (status != null) {
                    // Completing the trace and committing happen only for the NOT_NEEDED and
                    // FAILED outcomes.
                    workflowContext.completeJobTrace(jobTrace, status);
                    // Commit changes to the database, after the job
                    // trace is completed.
                    UnitOfWork.getCurrent().commit();
                }
            }
        }
        finally {
            logContext.close();
        }
        return executionStatus;
    }


    /**
     * @return A string that describes this Activity.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Class simple name followed by the activity name.
        return getClass().getSimpleName() + " " + getName();
    }
}
