/*
 * Wraps a workflow engine ExecutionContext and keeps each activity's state (workflow case, job
 * trace, agent, iteration, step and flags) as string runtime properties, parsing them back into
 * typed values and restoring domain objects from the stored ids. On top of that state it builds
 * job traces, picks agents through injected filter and selector factories, and reschedules or
 * continues activities. It also closes out work: completing jobs, failing jobs and workflows after
 * faults, and releasing the locks they hold. Most fault paths reuse the current unit of work, or
 * open and later close a system one, and roll back when a step throws.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.JobIterationPlan;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Context for executing uBuild workflows.
 */
public class UBuildWorkflowExecutionContext {
    
    private static final Logger log = Logger.getLogger(UBuildWorkflowExecutionContext.class);
    
    /**
     * Agent filter context parameter name for a job config.
     */
    public static final String AGENT_FILTER_CONTEXT_PARAM_JOB_CONFIG = "jobConfig";
    
    /**
     * Agent filter context parameter name for a project/worflow definition job config.
     */
    public static final String AGENT_FILTER_CONTEXT_PARAM_WD_JOB_CONFIG = "workflowDefinitionJobConfig";
    
    /**
     * Backing engine context; every runtime property read and write, continuation and post-commit
     * queue goes through it.
     */
    private final ExecutionContext executionContext;
    
    /**
     * Used only by getAgentFilter to build the filter for a job config.
     */
    private final AgentFilterFactory agentFilterFactory;
    
    /**
     * Used by both getAgentSelector methods to find or create the selector once the filter and its
     * context map are built.
     */
    private final AgentSelectorFactory agentSelectorFactory;

    /**
     * Controlled construction.
     */
    protected UBuildWorkflowExecutionContext(ExecutionContext executionContext) {
        // Default wiring creates fresh factory instances; the three-argument constructor lets
        // other factories be supplied instead.
        this(executionContext, new AgentFilterFactory(), new AgentSelectorFactory());
    }

    /**
     * Controlled construction.
     */
    protected UBuildWorkflowExecutionContext(
            ExecutionContext executionContext,
            AgentFilterFactory agentFilterFactory,
            AgentSelectorFactory agentSelectorFactory) {
        // Arguments are stored as given, with no null checks.
        this.executionContext = executionContext;
        this.agentFilterFactory = agentFilterFactory;
        this.agentSelectorFactory = agentSelectorFactory;
    }
    
    /**
     * @return The standard execution context.
     */
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }
    
    /**
     * @return A persistent dynamic property value that has been saved to this activity.
     */
    public String getRuntimeProperty(String key) {
        // Values are stored as strings, so the typed getters below parse them on every call and
        // nothing is cached in this object.
        return getExecutionContext().getRuntimeProperty(key);
    }
    
    /**
     * Save a value in a persistent dynamic property of this activity.
     * @param key  The key to save to
     * @param value  The value to save
     */
    public void setRuntimeProperty(String key,  String value) {
        getExecutionContext().setRuntimeProperty(key,  value);
    }
    
    /*
     * Properties set on each activity
     */
    
    public LoggingContext createWorkflowLoggingContext() {
        // Keyed by getWorkflowCaseId, which is null when the workflow.case.id property has not
        // been set.
        return LoggingContext.openForWorkflow(getWorkflowCaseId());
    }

    public LoggingContext createJobLoggingContext() {
        // Keyed by the job.trace.id property, which may also be unset.
        return LoggingContext.openForJobTrace(getJobTraceId());
    }
    
    public boolean isReschedulable() {
        // Boolean.valueOf yields false for a missing property or any text other than "true" in any
        // letter case, so the flag is off unless set.
        return Boolean.valueOf(getRuntimeProperty("workflow.reschedulable"));
    }
    
    public int getRescheduleMinutes() {
        // Unlike the boolean flags this has no default: Integer.valueOf throws
        // NumberFormatException when the property is missing or not a number, so it must be set
        // before rescheduling.
        return Integer.valueOf(getRuntimeProperty("workflow.reschedule.minutes"));
    }
    
    public boolean isPreflight() {
        return Boolean.valueOf(getRuntimeProperty("workflow.preflight"));
    }
    
    public boolean isRecover() {
        return Boolean.valueOf(getRuntimeProperty("workflow.recover"));
    }
    
    public boolean isRestart() {
        return Boolean.valueOf(getRuntimeProperty("workflow.restart"));
    }
    
    public boolean isSkippingSteps() {
        return Boolean.valueOf(getRuntimeProperty("skip.steps"));
    }
    
    
    public Long getAgentId() {
        Long id = null;
        
        String idString = getRuntimeProperty("agent.id");
        if (!StringUtil.isEmpty(idString)) {
            // Null or empty text means no agent; any other text must parse as a long or
            // NumberFormatException is thrown.
            id = new Long(idString);
        }
        
        return id;
    }

    public void setAgentId(Long agentId) {
        // A null id stores null, which getAgentId then reads back as no agent.
        String agentIdString = (agentId == null) ? null : String.valueOf(agentId);
        setRuntimeProperty("agent.id", agentIdString);
    }
    
    public String getWorkingDirectory() {
        return getRuntimeProperty("working.dir");
    }
    
    public void setWorkingDirectory(String workingDirectory) {
        setRuntimeProperty("working.dir", workingDirectory);
    }
    
    public Long getBuildLifeId() throws NumberFormatException {
        return getLongRuntimeProperty("buildlife.id");
    }
    
    public BuildLife getBuildLife() throws NumberFormatException, PersistenceException {
        BuildLife buildLife = null;
        
        Long buildLifeId = getBuildLifeId();
        if (buildLifeId != null) {
            // Each call restores the build life again through the factory; the result is not kept
            // here.
            buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
        }
        
        return buildLife;
    }
    
    public Long getProjectId() throws NumberFormatException {
        return getLongRuntimeProperty("project.id");
    }
    
    public Project getProject() throws NumberFormatException, PersistenceException {
        Project project = null;
        
        Long projectId = getProjectId();
        if (projectId != null) {
            // Returns null when no project id is stored, without touching the factory.
            project = ProjectFactory.getInstance().restore(projectId);
        }
        return project;
    }
    
    public WorkflowDefinitionJobTrace createWorkflowDefinitionJobTrace(WorkflowDefinitionJobConfig jobConfig,
            String name) throws PersistenceException {
        // The job config is required; the iteration plan and current iteration are read from it
        // and from this context.
        Check.nonNull(jobConfig, "job configuration");
        
        JobIterationPlan jobIterationPlan = jobConfig.getJobIterationPlan();
        
        Integer jobIteration = getJobIteration();
        
        String iterationName = null;
        // The name is only changed when both an iteration and a plan exist. Example: name
        // "Deploy", iteration 2; if the plan names iteration 2 "east" the trace is called "east",
        // otherwise "Deploy [2]".
        if ((jobIteration != null) && (jobIterationPlan != null)) {
            iterationName = jobIterationPlan.getIterationName(jobIteration);
            
            if( iterationName != null ) {
                name = iterationName;
            }
            else {
                name += " [" + jobIteration + "]";
            }
        }
        
        Handle jobConfigHandle = Handle.valueOf(jobConfig);
        
        // Requires a stored workflow case id, since the case and its build life are dereferenced
        // below without a null check.
        WorkflowCase workflowCase = getWorkflowCase();
        Handle workflowCaseHandle = Handle.valueOf(workflowCase);
        Long agentId = getAgentId();
        // The agent handle is optional and stays null when no agent id has been stored yet.
        Handle agentHandle = (agentId != null)
                ? new Handle(Agent.class, agentId)
                : null;
        
        BuildLife buildLife = workflowCase.getBuildLife();
        Handle buildProfileHandle = Handle.valueOf(buildLife.getProfile());
        // The trace takes its priority from the workflow case and its build profile from the
        // case's build life.
        WorkflowDefinitionJobTrace jobTrace = new BuildLifeJobTrace(jobConfigHandle,
                workflowCaseHandle, workflowCase.getPriority(), buildProfileHandle, agentHandle,
                name);
        
        // The iteration is recorded both on the trace and as properties;
        // findExistingJobTraceInArray matches on the ubuild.job.iteration property on later
        // restarts. The iteration name property may be null when the plan has no name for it.
        if (jobIteration != null) {
            jobTrace.setIteration(jobIteration);
            jobTrace.setProperty("ubuild.job.iteration", jobIteration.toString());
            jobTrace.setProperty("ubuild.job.iteration.name", iterationName);
        }
        
        return jobTrace;
    }
    
    public Long getJobTraceId() {
        return getLongRuntimeProperty("job.trace.id");
    }
    
    public void setJobTraceId(Long jobTraceId) {
        // The id must be non-null, since toString is called on it.
        setRuntimeProperty("job.trace.id", jobTraceId.toString());
    }
    
    public JobTrace getJobTrace() throws PersistenceException {
        JobTrace jobTrace = null;
        
        Long jobTraceId = getJobTraceId();
        if (jobTraceId != null) {
            jobTrace = JobTraceFactory.getBaseInstance().restore(jobTraceId);
        }
        
        return jobTrace;
    }
    
    public int getStepSequence() {
        String stepSequence = getRuntimeProperty("step.sequence");
        
        // Returns -1 when no step sequence is stored; a non-numeric value throws
        // NumberFormatException.
        return StringUtil.isEmpty(stepSequence) ? -1 : Integer.parseInt(stepSequence);
    }
    
    public void setStepSequence(Integer stepSequence) {
        setRuntimeProperty("step.sequence", String.valueOf(stepSequence));
    }
    
    public Long getWorkflowCaseId() {
        Long id = null;
        
        String idString = getRuntimeProperty("workflow.case.id");
        // Same parsing rule as getLongRuntimeProperty: null or empty text gives a null id.
        if (!StringUtil.isEmpty(idString)) {
            id = new Long(idString);
        }
        
        return id;
    }
    
    public WorkflowCase getWorkflowCase() throws PersistenceException {
        WorkflowCase workflowCase = null;
        
        Long workflowCaseId = getWorkflowCaseId();
        if (workflowCaseId != null) {
            // Restored afresh on each call, so callers that change the case should keep the
            // returned instance rather than call this again.
            workflowCase = WorkflowCaseFactory.getInstance().restore(workflowCaseId);
        }
        
        return workflowCase;
    }
    
    /**
     * Send an event to indicate that a workflow has been closed.
     */
    public void sendEndOfWorkflowEvent(WorkflowCase workflowCase) {
        // Detaches the case from the current unit of work before it is wrapped in the end event
        // and handed to the event service.
        workflowCase.separateFromCurrentUnitOfWork();

        WorkflowEndEvent workflowEndEvent = new WorkflowEndEvent(workflowCase);
        EventService eventService = EventService.getInstance();
        eventService.sendEvent(workflowEndEvent);
    }
    
    /**
     * Abort any lock waits of the acquirer and release all locks it holds.
     */
    public void releaseLocks(LockAcquirer lockAcquirer) {
        // release lock waiters
        LockManager lockManager = LockManagerService.getLockManager();
        // With no lock manager available nothing is aborted or released.
        if (lockManager != null) {
            try {
                // Pending lock waits are aborted before held locks are released, so a waiting
                // request is not granted to the acquirer after the release loop has run.
                lockManager.abortAcquirerWaitingForLocks(lockAcquirer);
            }
            catch (Exception e) {
                // A failure here is only logged; the method still goes on to release the locks
                // already held.
                log.error("Error aborting " + lockAcquirer + " waiting for locks", e);
            }

            // release locks
            List<Lock> locks = lockManager.getAllLocksForLockAcquirer(lockAcquirer);
            for (Lock lock : locks) {
                try {
                    // Each lock is released on its own, so one failing release does not stop the
                    // others; failures are logged without the exception.
                    lock.release();
                }
                catch (Exception e) {
                    log.error("Error releasing lock " + lock + " by " + lockAcquirer);
                }
            }
        }
    }
    
    /*
     * Execution processing
     */
    
    /**
     * Create a continuation to a method on this object.
     */
    public Continuation createContinuation(String methodName) throws Exception {
        // The continuation resumes at the named method, as rescheduleActivity does with "execute".
        return getExecutionContext().continueAt(methodName);
    }
    
    /*
     * Job performing activities
     */
    
    /**
     * @return The job iteration set with {@link #setJobIteration(Integer)}.
     */
    public Integer getJobIteration() {
        String iterationPropValue = getRuntimeProperty("job.iteration");
        
        // Returns null only when the property is absent; any stored text is parsed with
        // Integer.valueOf.
        return iterationPropValue == null ? null : Integer.valueOf(iterationPropValue);
    }
    
    /**
     * Set the current job iteration.
     */
    public void setJobIteration(Integer iteration) {
        // Storing null clears the iteration, so later job traces are created without iteration
        // data.
        String iterationString = (iteration == null) ? null : String.valueOf(iteration);
        setRuntimeProperty("job.iteration", iterationString);
    }
    
    /**
     * If the workflow has failed, ensure that its jobs that are not done are "failed"
     * and their locks are released.
     */
    public void cleanupJobStatusesAndLocksForFailure(WorkflowCase workflowCase,
            Date endDate) throws PersistenceException {
        WorkflowStatusEnum status = workflowCase.getStatus();

        // Acts only when the case has a status that is done and not successful; a null, running or
        // successful status leaves the jobs untouched.
        if (status != null && status.isDone() && !status.isSuccess()) {
            JobTrace[] jobTraceArray = workflowCase.getJobTraceArray();
            
            failJobTraceArray(jobTraceArray, endDate);
        }
    }

    /**
     * Error out the job statuses.
     */
    public void failJobTraceArray(JobTrace[] jobTraceArray, Date date) throws PersistenceException {
        // A null array does nothing and commits nothing.
        if (jobTraceArray != null) {
            for (JobTrace jobTrace : jobTraceArray) {
                JobStatusEnum jobStatus = jobTrace.getStatus();

                // if the job hasn't already set itself to done, set it to failed
                if (jobStatus == null || !jobStatus.isDone()) {
                    jobTrace.setStatus(JobStatusEnum.FAILED);
                }
                
                // set the start date
                if (jobTrace.getStartDate() == null) {
                    // Both dates are filled only when missing, so a job that started earlier keeps
                    // its real start time and only gains the given date as its end.
                    jobTrace.setStartDate(date);
                }
                
                // set the end date
                if (jobTrace.getEndDate() == null) {
                    jobTrace.setEndDate(date);
                }
                
                // Each job trace is passed as the lock acquirer, so both its pending lock waits
                // and its held locks are cleared.
                releaseLocks(jobTrace);
            }
            
            // commit the status changes
            UnitOfWork.getCurrent().commit();
        }
    }
    
    /**
     * Handle the failure of the creation of the job trace.
     */
    public void handleJobInitializationFailure(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            Exception exception) {
        // The message names the job config and the formatted exception; it is logged with the full
        // stack trace as well.
        String message = "Workflow failed processing job '" + workflowDefinitionJobConfig.getName()
                + "' due to an error: " + ExceptionFormatter.format(exception);
        log.error(message, exception);
        try {
            WorkflowCase workflowCase = getWorkflowCase();
            
            JobTrace[] jobTraceArray = workflowCase.getJobTraceArrayForConfig(workflowDefinitionJobConfig);
            // With no trace yet for this config, a failed trace is created so the failure is
            // recorded; otherwise the existing traces are failed with the current time.
            if (jobTraceArray == null || jobTraceArray.length == 0) {
                createJobTraceForJobInitializationFailure(workflowDefinitionJobConfig);
            }
            else {
                failJobTraceArray(jobTraceArray, new Date());
            }
        }
        catch (Exception e) {
            // Any error while recording the failure is only logged and never reaches the caller.
            log.error("Error handling job failure prior to job creation: " + e.getMessage(), e);
        }
    }
    
    public ExecutionStatus handleWorkflowFault(Exception fault) {
        // A stored job trace id takes precedence, so a fault during a job fails only that job; the
        // workflow is failed only when no job is running. With neither id stored nothing is
        // recorded.
        if (getJobTraceId() != null) {
            // If a job is ongoing
            failJobFromFault(fault);
        }
        else if (getWorkflowCaseId() != null) {
            // Otherwise fail the workflow
            failWorkflowFromFault(fault);
        }
        
        // The activity is always reported closed, whichever branch ran.
        return ExecutionStatus.CLOSED;
    }

    /**
     * Mark the workflow failed after an internal fault, release its locks and fail its unfinished jobs.
     */
    public void failWorkflowFromFault(Exception fault) {
        Long workflowCaseId = getWorkflowCaseId();
        
        // Log lines written while handling the fault are tied to the workflow case; the context is
        // closed in the outer finally on every path.
        LoggingContext logContext = LoggingContext.openForWorkflow(workflowCaseId);
        try {
            log.error("Workflow failed from a internal error: " + ExceptionFormatter.format(fault), fault);
            
            boolean createdUow = false;
            UnitOfWork uow = null;
            try {
                // An existing unit of work is reused; a system one is created only when none is
                // current, and createdUow records that this method must close it.
                if (UnitOfWork.hasCurrent()) {
                    uow = UnitOfWork.getCurrent();
                }
                else {
                    uow = UnitOfWork.createSystemUnitOfWork();
                    createdUow = true;
                }
                
                Date endDate = new Date();
                
                WorkflowCase workflowCase = getWorkflowCase();
                // Status and end date are set before cleanup because
                // cleanupJobStatusesAndLocksForFailure reads the case status to decide whether to
                // fail the unfinished jobs.
                workflowCase.setStatus(WorkflowStatusEnum.FAILED);
                workflowCase.setEndDate(endDate);
                // The workflow case is itself the lock acquirer, so its own waits and locks are
                // cleared before its jobs are handled.
                releaseLocks(workflowCase);
                
                cleanupJobStatusesAndLocksForFailure(workflowCase, endDate);

                // The end event is sent only after this commit succeeds; if any step throws, the
                // catch cancels the unit of work and no event is sent.
                uow.commit();

                sendEndOfWorkflowEvent(workflowCase);
            }
            catch (Exception e) {
                log.error("Error handling a internal fault in workflow " + workflowCaseId
                        + ". The workflow may be left in a incomplete state.", e);
                
                if (uow != null) {
                    try {
                        // Rolls back the partial changes; a failing rollback is logged and the
                        // method still returns normally.
                        uow.cancel();
                    }
                    catch (PersistenceException pe) {
                        log.error("Persistence action failed to rollback while handling a internal fault"
                                + " in workflow " + workflowCaseId, pe);
                    }
                }
            }
            finally {
                if (createdUow) {
                    // Only a unit of work created here is closed; a reused one is left to its
                    // owner.
                    uow.close();
                }
            }
        }
        finally {
            logContext.close();
        }
    }
    
    /**
     * Mark the current job failed after an internal fault and release its locks.
     */
    public void failJobFromFault(Exception fault) {
        Long jobTraceId = getJobTraceId();
        
        // Log lines are tied to the job trace for the length of the handling.
        LoggingContext logContext = LoggingContext.openForJobTrace(jobTraceId);
        try {
            log.error("Job failed from a internal error: " + ExceptionFormatter.format(fault), fault);
            
            boolean createdUow = false;
            UnitOfWork uow = null;
            try {
                if (UnitOfWork.hasCurrent()) {
                    uow = UnitOfWork.getCurrent();
                }
                else {
                    uow = UnitOfWork.createSystemUnitOfWork();
                    createdUow = true;
                }
                
                Date endDate = new Date();
                // Requires a stored job trace id, since the restored trace is used without a null
                // check; a missing one ends in the catch below.
                JobTrace jobTrace = getJobTrace();
                jobTrace.setStatus(JobStatusEnum.FAILED);
                jobTrace.setEndDate(endDate);
                // Here locks are released before the commit, whereas completeJob releases them
                // only after its commit succeeds.
                releaseLocks(jobTrace);

                uow.commit();
            }
            catch (Exception e) {
                log.error("Error handling a internal fault in job " + jobTraceId
                        + ". The job may be left in a incomplete state.", e);
                
                if (uow != null) {
                    try {
                        uow.cancel();
                    }
                    catch (PersistenceException pe) {
                        log.error("Persistence action failed to rollback while handling a internal fault"
                                + " in job " + jobTraceId, pe);
                    }
                }
            }
            finally {
                if (createdUow) {
                    uow.close();
                }
            }
        }
        finally {
            logContext.close();
        }
    }
    
    /**
     * Create a job trace and mark it failed.
     */
    public void createJobTraceForJobInitializationFailure(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) throws Exception {
        Date date = new Date();
        // The trace name comes from the job config, with the current iteration's name or suffix
        // applied by createWorkflowDefinitionJobTrace.
        JobTrace jobTrace = createWorkflowDefinitionJobTrace(
            workflowDefinitionJobConfig,
            workflowDefinitionJobConfig.getName());
        jobTrace.setStatus(JobStatusEnum.FAILED);
        jobTrace.setStartDate(date);
        jobTrace.setEndDate(date);
        // The new trace is stored and then committed on the current unit of work, so one must
        // already be current.
        jobTrace.store();
        UnitOfWork.getCurrent().commit();
    }
    
    /**
     * Initialize the agent filter for a job config.
     */
    public AgentFilter getAgentFilter(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        // Passes this context so the filter can read the workflow's runtime state.
        return agentFilterFactory.createAgentFilter(this, workflowDefinitionJobConfig);
    }
    
    /**
     * Find or create an agent selector for a job config.
     */
    public AgentSelector getAgentSelectorForJob(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            JobTrace matchingJobTrace) throws PersistenceException, RequiredAgentOfflineException {
        AgentFilter filter = getAgentFilter(workflowDefinitionJobConfig);
        Map<String, Object> filterContext = new HashMap<String, Object>();
        // The filter context carries both the inner job config and the workflow definition job
        // config, under the two public key constants.
        filterContext.put(UBuildWorkflowExecutionContext.AGENT_FILTER_CONTEXT_PARAM_JOB_CONFIG, workflowDefinitionJobConfig.getJobConfig());
        filterContext.put(UBuildWorkflowExecutionContext.AGENT_FILTER_CONTEXT_PARAM_WD_JOB_CONFIG, workflowDefinitionJobConfig);
        // The selector is looked up by job name, filter, filter context and the trace of a
        // previous run, which may be null.
        return agentSelectorFactory.getAgentSelectorForJob(workflowDefinitionJobConfig.getName(), filter, filterContext,
                matchingJobTrace);
    }
    
    /**
     * Find or create an agent selector for a job config.
     */
    public AgentSelector getAgentSelectorForJobIteration(
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            JobTrace matchingJobTrace, int iteration)
            throws PersistenceException,
            RequiredAgentOfflineException {
        AgentFilter filter = getAgentFilter(workflowDefinitionJobConfig);
        Map<String, Object> filterContext = new HashMap<String, Object>();
        filterContext.put(UBuildWorkflowExecutionContext.AGENT_FILTER_CONTEXT_PARAM_JOB_CONFIG, workflowDefinitionJobConfig.getJobConfig());
        filterContext.put(UBuildWorkflowExecutionContext.AGENT_FILTER_CONTEXT_PARAM_WD_JOB_CONFIG, workflowDefinitionJobConfig);
        // Same lookup as getAgentSelectorForJob, plus the config's iteration plan and the
        // iteration number for this run.
        return agentSelectorFactory.getAgentSelectorForJobIteration(workflowDefinitionJobConfig.getName(), filter, filterContext,
                matchingJobTrace,
                workflowDefinitionJobConfig.getJobIterationPlan(), iteration);
    }
    
    /**
     * When this workflow is restarted/recovered, find the job trace of a previous run for the job config,
     * matched by the current iteration.
     */
    public JobTrace findExistingJobTrace(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) throws PersistenceException {
        JobTrace existingJobTrace = null;

        boolean isRecover = isRecover();
        boolean isRestart = isRestart();
        log.trace("findExistingJobTrace - recover: " + isRecover + ", restart: " + isRestart);
        // Only a recovering or restarting workflow looks for a previous trace; otherwise null is
        // returned and a fresh job is expected.
        if (isRecover || isRestart) {
            WorkflowCase workflowCase = getWorkflowCase();
            JobTrace[] jobTraceArray = workflowCase.getJobTraceArrayForConfig(workflowDefinitionJobConfig);
            // The array is assumed non-null here, since its length is logged before the null check
            // in findExistingJobTraceInArray.
            log.trace("Found " + jobTraceArray.length + " job traces for job '" + workflowDefinitionJobConfig.getName() + "'.");

            existingJobTrace = findExistingJobTraceInArray(jobTraceArray);
            log.trace("Matching job trace is " + existingJobTrace + " for job '"
                    + workflowDefinitionJobConfig.getName() + "'.");
        }
        
        return existingJobTrace;
    }
    
    public JobTrace findExistingJobTraceInArray(JobTrace[] jobTraceArray) {
        JobTrace existingJobTrace = null;

        if (jobTraceArray != null && jobTraceArray.length > 0) {
            // If it is an iteration job, find the iteration.
            Integer iteration = getJobIteration();
            if (iteration != null) {
                for (JobTrace jobTrace : jobTraceArray) {
                    // Get the iteration of this job trace item to compare.
                    String jobTraceIteration = jobTrace.getProperty("ubuild.job.iteration");
                    // Traces without the iteration property are skipped, and the first numeric
                    // match wins. Example: iteration 3 matches a trace whose property is "3"; if
                    // none matches the result is null.
                    if (!StringUtil.isEmpty(jobTraceIteration) && iteration == Integer.parseInt(jobTraceIteration)) {
                        existingJobTrace = jobTrace;
                        break;
                    }
                }
            }
            else {
                // otherwise use the latest job trace
                existingJobTrace = jobTraceArray[jobTraceArray.length - 1];
            }
        }
        
        return existingJobTrace;
    }
    
    /**
     * Reschedule an activity for a one-time event.
     */
    public void rescheduleActivity(String eventName) throws Exception {
        Calendar rescheduleCal = Calendar.getInstance();
        // The event time is now plus the configured minutes; for example 5 minutes at 10:00 gives
        // 10:05.
        rescheduleCal.add(Calendar.MINUTE, getRescheduleMinutes());
        // The activity resumes at its "execute" method when the event fires.
        Continuation continuation = getExecutionContext().continueAt("execute");
        
        ScheduleOneTimeEventContinuationRunnable runnable = new ScheduleOneTimeEventContinuationRunnable(
                eventName, continuation, rescheduleCal.getTime(), "Error rescheduling activity");
        // Scheduling is queued as post-commit work on the execution context rather than done
        // immediately.
        executionContext.queuePostCommitWork(runnable);
    }
    
    /**
     * Complete the currently running job with the given status, or the evaluated one if none is given.
     */
    public void completeJob(JobStatusEnum status) {
        boolean createdUow = false;
        UnitOfWork uow = null;
        try {

            // Same unit of work rule as the fault handlers: reuse the current one, or create a
            // system one and close it in the finally.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
            }
            else {
                uow = UnitOfWork.createSystemUnitOfWork();
                createdUow = true;
            }

            JobTrace jobTrace = getJobTrace();
            // A null status lets the trace calculate its own end status; see completeJobTrace.
            completeJobTrace(jobTrace, status);

            uow.commit();
            
            // Locks are released only after the commit succeeds; if the commit throws, the catch
            // runs instead and the locks stay held.
            releaseLocks(jobTrace);
        }
        catch (Exception e) {
            log.error("Error completing job trace " + getJobTraceId()
                    + ". The job may be left in a incomplete state.", e);
            if (uow != null) {
                try {
                    uow.cancel();
                }
                catch (PersistenceException pe) {
                    // The rollback failure is logged with the job trace id read again from the
                    // runtime properties.
                    log.error("Persistence action failed to rollback while handling a internal fault"
                            + " in job " + getJobTraceId(), pe);
                }
            }
        }
        finally {
            if (createdUow) {
                uow.close();
            }
        }
    }

    /**
     * Complete a job trace.
     */
    public void completeJobTrace(JobTrace jobTrace, JobStatusEnum status) {
        Date date = new Date();
        
        // set the start date
        if (jobTrace.getStartDate() == null) {
            jobTrace.setStartDate(date);
        }
        
        jobTrace.setEndDate(date);
        
        if (status != null) {
            log.info("Setting job " + jobTrace.getId() + " status to " + status);
            jobTrace.setStatus(status);
        }
        else {
            log.info("Determining job " + jobTrace.getId() + " status.");
            // With no explicit status the trace derives its own from its state, and the chosen
            // status is logged afterwards.
            jobTrace.calculateEndStatus();
            log.info("Setting job " + jobTrace.getId() + " status to " + jobTrace.getStatus());
        }
    }
    
    public String getAgentLockCallbackId() {
        return getRuntimeProperty("job.agent.lock.callback");
    }
    
    public String createAndSetAgentLockCallbackId() {
        // Each call makes and stores a new random id, replacing any earlier one, so
        // getAgentLockCallbackId returns the latest.
        String callbackId = UUID.randomUUID().toString();
        setRuntimeProperty("job.agent.lock.callback", callbackId);
        return callbackId;
    }
    
    public String getWorkflowLockCallbackId() {
        return getRuntimeProperty("workflow.lock.callback");
    }
    
    public String createAndSetWorkflowLockCallbackId() {
        // Same as the agent lock callback, but kept under its own property so the two ids never
        // overwrite each other.
        String callbackId = UUID.randomUUID().toString();
        setRuntimeProperty("workflow.lock.callback", callbackId);
        return callbackId;
    }

    private Long getLongRuntimeProperty(String propName) {
        Long id = null;
        String idString = getRuntimeProperty(propName);
        // Null or empty text gives null; other text must parse as a long, or NumberFormatException
        // is thrown.
        if (!StringUtil.isEmpty(idString)) {
            id = new Long(idString);
        }
        return id;
    }
}
