/*
 * Carries out workflow control on top of a WorkflowRuntime engine and the persisted WorkflowCase
 * records, keeping the two in step. All public start overloads funnel into one synchronized
 * method. It builds an activity graph from the case's build request, creates an engine workflow,
 * commits that workflow's UUID on the request as the workflow.trace.id property, and only then
 * starts it. Abort, suspend and resume read that property back to address the engine. Each takes
 * an object lock on the case through the current UnitOfWork, checks its status, pauses or resumes
 * the engine and commits the new status, releasing the lock in finally. Recovery is scheduled a
 * minute ahead rather than run on the calling thread.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.JobException;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.services.steps.StepExecutorService;
import com.torrotix.ubuild.services.steps.StepRunnable;
import com.torrotix.ubuild.workflow.ActivityGraphFactory;
import com.torrotix.ubuild.workflow.WorkflowPropertiesFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

public class WorkflowServiceServer extends WorkflowService {
     
    /**
     * System property name; recover skips scheduling when it parses as true, and Boolean.valueOf
     * ignores case, so any other value or an absent property leaves recovery on.
     */
    private static final String NO_RECOVERY = 
            "com.torrotix.ubuild.services.workflow.WorkflowService.noRecovery";
    
    /**
     * The engine that runs activity graphs; assigned once in the constructor.
     */
    private final WorkflowRuntime workflowRuntime;
    
    /**
     * Set by shutdown and never cleared; the synchronized start refuses new workflows once it is
     * true.
     */
    private boolean isShutdown = false;

    public WorkflowServiceServer() {  
        // Any failure creating the runtime aborts construction with a RuntimeException, so a
        // constructed service always holds a runtime.
        try {
            workflowRuntime = (new WorkflowRuntimeFactory()).createWorkflowRuntime();
        }
        catch (Exception e) {
            throw new RuntimeException("WorkflowRuntime failed to start. Workflows will not execute.", e);
        }
    }
    
    @Override
    public boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Synchronized on the same monitor as the core start, so a start already in progress completes
     * before the engine stops, and any later start sees the flag and throws.
     */
    @Override
    public synchronized void shutdown() {
        if (workflowRuntime != null) {
            workflowRuntime.stop();
        }
        isShutdown = true;
    }
    
    /**
     * If the server settings cannot be read, isServerInAdministrativeLock reports false and
     * recovery goes ahead. recoverFromAdministrativeLock bypasses both checks made here.
     */
    @Override
    public void recover() {
        if (isServerInAdministrativeLock()) {
            log.warn("Skipping workflow recovery because the server is in a administrative lock.");
        }
        else if (Boolean.valueOf(System.getProperty(NO_RECOVERY, "false"))) {
            log.warn("Skipping workflow recovery because the '" 
                    + NO_RECOVERY + "' flag is enabled.");
        }
        else {
            runRecovery();
        }
    }
    
    @Override
    public void recoverFromAdministrativeLock() {
        runRecovery();
    }
    
    /**
     * Recovery runs one minute after the call, keeping the same seconds, and does no work on the
     * calling thread.
     */
    private void runRecovery() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 1);
        Date date = cal.getTime();
        
        WorkflowRecoveryRunnable recovery = new WorkflowRecoveryRunnable(this);
        recovery.scheduleForExecution(date);
    }
    
    @Override
    public void start(final WorkflowCase workflowCase) {
        Check.nonNull(workflowCase, "Workflow");

        start(workflowCase.getProjectAndWorkflowName(),
                workflowCase,
                new WorkflowExecutionParameters());
    }
    
    /**
     * The case is passed on as a Handle, so the core start dereferences it again.
     */
    @Override
    public void start(final WorkflowCase workflowCase, final WorkflowExecutionParameters params) {
        Check.nonNull(workflowCase, "Workflow");

        start(workflowCase.getProjectAndWorkflowName(),
                Handle.valueOf(workflowCase),
                params);
    }
    
    @Override
    public void start(final String reason, final WorkflowCase workflowCase) {
        Check.nonNull(workflowCase, "Workflow");

        start(reason, workflowCase, new WorkflowExecutionParameters());
    }
    
    @Override
    public void start(final String reason,
            final WorkflowCase workflowCase,
            final WorkflowExecutionParameters params) {
        Check.nonNull(workflowCase, "Workflow");

        start(reason, Handle.valueOf(workflowCase), params);
    }
    
    /**
     * Needs a current UnitOfWork, through which the trace id and any FAILED status are committed.
     * Being synchronized serialises starts with each other and with shutdown.
     */
    protected synchronized void start(final String reason,
                                      final Handle caseHandle,
                                      final WorkflowExecutionParameters params) {
        Check.nonNull(caseHandle, "Workflow");
        if (isShutdown()) {
            throw new RuntimeException("Unable to start workflow, workflow service is shutdown.");
        }
        // The request is bound as the LookupContext for the whole call and is always unbound in
        // the finally below, including when graph creation fails.
        UnitOfWork uow = UnitOfWork.getCurrent();
        WorkflowCase workflowCase = (WorkflowCase) caseHandle.dereference();
        BuildRequest request = workflowCase.getRequest();
        LookupContext.bind(new LookupContext(request));
        try {
            ActivityGraphFactory activityFactory = new ActivityGraphFactory();
            ActivityGraph activityGraph;
            try {
                activityGraph = activityFactory.createWorkflowActivityGraph(request);
            }
            catch (Exception e) {
                // A graph that cannot be built marks the case FAILED before the exception
                // propagates; no engine workflow exists yet, so there is nothing to delete.
                setWorkflowAsFailed(workflowCase);
                throw new RuntimeException(
                        "Failed to create activity graph for workflow definition.", e
                );
            }
            
            WorkflowPropertiesFactory propsFactory = new WorkflowPropertiesFactory();
            Properties workflowProperties = propsFactory.createWorkflowProperties(workflowCase, params);
    
            UUID workflowTraceId = null;
            try {
                // get() waits until the engine has created the workflow and yields its UUID.
                workflowTraceId = workflowRuntime.createWorkflow(activityGraph,
                        workflowProperties).get();
                
                // The trace id is committed before the engine starts the workflow, so abort,
                // suspend and resume can locate it through getWorkflowTraceUUID once it runs.
                request.setPropertyValue("workflow.trace.id", workflowTraceId.toString(), false);
                uow.commit();
                
                /*
                 * Create and add a listener that will allow cleanup of the workflow runtime 
                 * resources
                 */
                ServiceRegistryWorkflowRuntimeLookup runtimeLookup = new ServiceRegistryWorkflowRuntimeLookup();
                InMemoryCleanupWorkflowEventListener cleanupListener 
                        = new InMemoryCleanupWorkflowEventListener(runtimeLookup, activityGraph);
                workflowRuntime.addWorkflowEventListener(workflowTraceId, cleanupListener);
    
    
                log.debug("Starting workflow '" + workflowTraceId + "' for instance "  
                        + workflowCase.getId());
                // Started only after the cleanup listener is attached to this trace id.
                workflowRuntime.startWorkflow(workflowTraceId);
            }
            catch (Exception e) {
                log.error("Error creating and starting workflow.", e);
                try {
                    // Cancelling discards the unit of work's uncommitted changes; a cancel failure
                    // is only logged, and the cleanup continues.
                    uow.cancel();
                }
                catch (PersistenceException cancelException) {
                    log.error("Error cancelling UnitOfWork on failed " +
                            "attempt to run a workflow.", cancelException);
                }
    
                // Null means createWorkflow itself failed; otherwise the engine record created
                // above is deleted.
                if (workflowTraceId != null) {
                    workflowRuntime.getPersistenceService().deleteWorkflowRecordAndWriteTrace(
                            workflowTraceId);
                }
    
                // The case is read again through the handle after the cancel, and FAILED is
                // written on that freshly obtained object.
                workflowCase = (WorkflowCase) caseHandle.dereference();
                setWorkflowAsFailed(workflowCase);
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        finally {
            LookupContext.unbind();
        }
    }
    
    /**
     * Start and end get the same instant, so the failed case has zero duration. A commit failure
     * is only logged, which leaves the caller's own exception as the one that propagates.
     */
    protected void setWorkflowAsFailed(WorkflowCase workflowCase) {
        try {
            Date date = new Date();
            workflowCase.setStartDate(date);
            workflowCase.setEndDate(date);
            workflowCase.setStatus(WorkflowStatusEnum.FAILED);
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException requestException) {
            log.error("Error updating workflow status on failed " +
                    "attempt to run a workflow.", requestException);
        }
    }     

    /**
     * Needs a current UnitOfWork with a user, plus abort permission. It acts only when the locked
     * case has no status or is running, queued, waiting on agents or restarting; any other status
     * returns with no change. The engine stays paused while unfinished jobs are torn down and is
     * resumed afterwards.
     */
    @Override
    public void abort(WorkflowCase workflowCase) {
        Check.nonNull(workflowCase, "Workflow");
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        Check.nonNull(uow, "UnitOfWork");
        Check.nonNull(uow.getUser(), "UnitOfWork.User");
        workflowCase.assertAbortOrSuspendPermission();
        
        WorkflowCase lockedWorkflowCase = null;
        
        LoggingContext loggingContext = LoggingContext.open(workflowCase);
        try {
            // lockAndReload gives the persisted state under an object lock; the finally releases
            // it whether or not the abort succeeds.
            lockedWorkflowCase = uow.lockAndReload(workflowCase);
            WorkflowStatusEnum status = lockedWorkflowCase.getStatus();
            if (status == null || 
                WorkflowStatusEnum.RUNNING.equals(status) ||
                WorkflowStatusEnum.QUEUED.equals(status) ||
                WorkflowStatusEnum.WAITING_ON_AGENTS.equals(status) ||
                WorkflowStatusEnum.RESTARTING.equals(status)) {
                BuildRequest request = lockedWorkflowCase.getRequest();
                UUID traceId = getWorkflowTraceUUID(lockedWorkflowCase);
                String message = "User '" + uow.getUser().getName() + 
                        "' is aborting workflow " + lockedWorkflowCase.getId();
                log.info(message);
                request.logMessage(message);
                request.writeLogs();
                
                try {
                    // get() blocks until the engine confirms the pause, before any job is touched.
                    workflowRuntime.pauseWorkflow(traceId).get();
                    
                    LockManager lockManager = LockManagerService.getLockManager();
                    for (JobTrace jobTrace : lockedWorkflowCase.getJobTraceList()) {
                        // For each unfinished job: stop its executing step and report it
                        // completed, cancel its pending lock waits, mark the trace aborted and
                        // release its held locks. Finished jobs are skipped.
                        if (!jobTrace.isDone()) {
                            StepExecutorService stepExecutorService = ServiceRegistry.getInstance().getInstance(StepExecutorService.class);
                            // A null runnable means no step is executing for that job; its lock
                            // waits and trace state are still cleaned up.
                            StepRunnable stepRunnable = stepExecutorService.getForJobTraceId(jobTrace.getId());
                            if (stepRunnable != null) {
                                stepRunnable.abort();
                                stepExecutorService.stepCompleted(jobTrace.getId());
                            }
                            lockManager.abortAcquirerWaitingForLocks(jobTrace);
                            jobTrace.abort();
                            jobTrace.releaseLocks();
                        }
                    }
                    
                    // The case is itself a lock acquirer, so its waits and held locks are cleared
                    // after those of its jobs.
                    lockManager.abortAcquirerWaitingForLocks(lockedWorkflowCase);
                    for (Lock lock : lockManager.getAllLocksForLockAcquirer(lockedWorkflowCase)) {
                        lock.release();
                    }
                    
                    workflowRuntime.resumeWorkflow(traceId);
                }
                catch (Exception e) {
                    throw new RuntimeException(
                            "Error aborting the workflow runtime instance of the workflow", e);
                }
                
                Date abortedDate = new Date();
                lockedWorkflowCase.setStatus(WorkflowStatusEnum.ABORTED);
                // Only a case that never started gets a start date here; for example, an aborted
                // queued case ends with equal start and end instants.
                if (lockedWorkflowCase.getStartDate() == null) {
                    lockedWorkflowCase.setStartDate(abortedDate);
                }
                lockedWorkflowCase.setEndDate(abortedDate);
                uow.commit();
            }
        }
        catch (PersistenceException e) {
            log.error("Failed to abort workflow " + workflowCase.getId(), e);
        }
        finally {
            loggingContext.close();
            if (lockedWorkflowCase != null) {
                uow.releaseObjectLock(lockedWorkflowCase);
            }
        }
    }

    /**
     * Clears lock waits and held locks for each job trace first, then for the case, using the same
     * steps abort applies.
     */
    protected void removeWorkflowAndJobLocks(WorkflowCase workflowCase) {
        for (JobTrace job : workflowCase.getJobTraceArray()) {
            removeLocks(job);
        }
        removeLocks(workflowCase);
    }

    /**
     * Does nothing when no lock manager is available.
     */
    protected void removeLocks(LockAcquirer acquirer) {
        LockManager lm = getLockManager();
        if (lm != null) {
            lm.abortAcquirerWaitingForLocks(acquirer);
            for (Lock lock : lm.getAllLocksForLockAcquirer(acquirer)) {
                lock.release();
            }
        }
    }
    
    /**
     * Overridable so a subclass can supply a different lock manager.
     */
    protected LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }

    /**
     * Permission is checked before the UnitOfWork is fetched. It commits and notifies the lock
     * manager only when the priority actually differs; the same priority is a no-op with no
     * notification.
     */
    @Override
    public void prioritize(WorkflowCase workflowCase, WorkflowPriorityEnum priority) {
        Check.nonNull(workflowCase, "Workflow");
        Check.nonNull(priority, "Priority");
        workflowCase.assertPrioritizationPermission();
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        Check.nonNull(uow, "UnitOfWork");
        
        WorkflowCase lockedWorkflowCase = null;
        try {
            lockedWorkflowCase = uow.lockAndReload(workflowCase);
            
            if (!priority.equals(lockedWorkflowCase.getPriority())) {
                log.info("Changing workflow " + workflowCase.getId() + " priority"
                        + " to " + priority.getName());
                lockedWorkflowCase.setPriority(priority);
                uow.commit();
                
                LockManagerService.getLockManager().notifyAcquirerPriorityChanged();
            }
        }
        catch (PersistenceException e) {
            log.error("Failed to update workflow " + workflowCase.getId() + " priority"
                    + " to " + priority.getName(), e);
        }
        finally {
            if (lockedWorkflowCase != null) {
                uow.releaseObjectLock(lockedWorkflowCase);
            }
        }
    }
    
    /**
     * Acts only on running, queued or waiting-on-agents cases; unlike abort, a null status leaves
     * the case untouched. The engine is paused before SUSPENDED is committed. Unlike abort and
     * resume, persistence errors are rethrown as RuntimeException after logging.
     */
    @Override
    public void suspend(WorkflowCase workflowCase) {
        Check.nonNull(workflowCase, "Workflow");
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        Check.nonNull(uow, "UnitOfWork");
        Check.nonNull(uow.getUser(), "UnitOfWork.User");
        workflowCase.assertAbortOrSuspendPermission();
        
        WorkflowCase lockedWorkflowCase = null;
        
        LoggingContext loggingContext = LoggingContext.open(workflowCase);
        try {
            lockedWorkflowCase = uow.lockAndReload(workflowCase);
        
            WorkflowStatusEnum status = lockedWorkflowCase.getStatus();
            
            if (WorkflowStatusEnum.RUNNING.equals(status) ||
                WorkflowStatusEnum.QUEUED.equals(status) ||
                WorkflowStatusEnum.WAITING_ON_AGENTS.equals(status)) {
                BuildRequest request = lockedWorkflowCase.getRequest();
                UUID traceId = getWorkflowTraceUUID(lockedWorkflowCase);
                
                String message = "User '" + uow.getUser().getName() 
                        + "' is suspending workflow " + lockedWorkflowCase.getId();
                log.info(message);
                request.logMessage(message);
                request.writeLogs();
                
                
                try {
                    workflowRuntime.pauseWorkflow(traceId).get();
                }
                catch (Exception e) {
                    throw new RuntimeException(
                            "Error suspending the workflow runtime instance of the workflow", e);
                }
                
                lockedWorkflowCase.setStatus(WorkflowStatusEnum.SUSPENDED);
                try {
                    uow.commit();
                }
                catch (PersistenceException e) {
                    // The stored status stays as it was, so the runtime goes on as well.
                    workflowRuntime.resumeWorkflow(traceId);
                    throw e;
                }
                
                // Each job trace is locked, reloaded and committed on its own. A failure midway
                // leaves the earlier jobs and the case already SUSPENDED.
                for (JobTrace jobTrace : lockedWorkflowCase.getJobTraceList()) {
                    JobTrace lockedJobTrace = uow.lockAndReload(jobTrace);
                    try {
                        JobStatusEnum jobTraceStatus = lockedJobTrace.getStatus();
                        if (!jobTraceStatus.isDone()) {
                            lockedJobTrace.setStatus(JobStatusEnum.SUSPENDED);
                            uow.commit();
                        }
                    }
                    finally {
                        uow.releaseObjectLock(lockedJobTrace);
                    }
                }
            }
        }
        catch (PersistenceException e) {
            log.error("Failed to suspend workflow " + workflowCase.getId(), e);
            throw new RuntimeException("Failed to suspend workflow " + workflowCase.getId(), e);
        }
        finally {
            loggingContext.close();
            if (lockedWorkflowCase != null) {
                uow.releaseObjectLock(lockedWorkflowCase);
            }
        }
    }
    
    /**
     * Runs suspend's steps in reverse: the case's RUNNING status and each job's change back are
     * committed first, and the engine is resumed last. Persistence errors are logged and
     * swallowed.
     */
    @Override
    public void resume(WorkflowCase workflowCase) {
        Check.nonNull(workflowCase, "Workflow");
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        Check.nonNull(uow, "UnitOfWork");
        Check.nonNull(uow.getUser(), "UnitOfWork.User");
        
        WorkflowCase lockedWorkflowCase = null;
        LoggingContext loggingContext = LoggingContext.open(workflowCase);
        try {
            lockedWorkflowCase = uow.lockAndReload(workflowCase);
            if (lockedWorkflowCase.isSuspended()) {
                BuildRequest request = lockedWorkflowCase.getRequest();
                UUID traceId = getWorkflowTraceUUID(lockedWorkflowCase);
                
                String message = "User '" + uow.getUser().getName() 
                        + "' is resuming workflow " + lockedWorkflowCase.getId();
                log.info(message);
                request.logMessage(message);
                request.writeLogs();
                
                lockedWorkflowCase.setStatus(WorkflowStatusEnum.RUNNING);
                uow.commit();
                
                for (JobTrace jobTrace : lockedWorkflowCase.getJobTraceList()) {
                    JobTrace lockedJobTrace = uow.lockAndReload(jobTrace);
                    try {
                        JobStatusEnum jobTraceStatus = lockedJobTrace.getStatus();
                        // Only SUSPENDED jobs go back to RUNNING; finished jobs keep their status.
                        if (JobStatusEnum.SUSPENDED.equals(jobTraceStatus)) {
                            lockedJobTrace.setStatus(JobStatusEnum.RUNNING);
                            uow.commit();
                        }
                    }
                    finally {
                        uow.releaseObjectLock(lockedJobTrace);
                    }
                }
                
                try {
                    workflowRuntime.resumeWorkflow(traceId);
                }
                catch (Exception e) {
                    throw new RuntimeException(
                            "Error resuming the workflow runtime instance of the workflow", e);
                }
            }
        }
        catch (PersistenceException e) {
            log.error("Failed to resume workflow " + workflowCase.getId(), e);
        }
        finally {
            loggingContext.close();
            if (lockedWorkflowCase != null) {
                uow.releaseObjectLock(lockedWorkflowCase);
            }
        }
    }
    
    /**
     * Locks the case and then its build life, and releases them in reverse order in finally. The
     * date is stored on the build life only when the case has no status or is queued or waiting on
     * agents. It returns true only after a successful commit, and false for any other status or a
     * persistence error.
     */
    @Override
    public boolean updateQueuedWorkflowWorkspaceDate(WorkflowCase workflowCase, Date workspaceDate) {
        boolean updated = false;
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        Check.nonNull(uow, "UnitOfWork");
        
        WorkflowCase lockedWorkflowCase = null;
        BuildLife lockedBuildLife = null;
        try {
            lockedWorkflowCase = uow.lockAndReload(workflowCase);
            lockedBuildLife = uow.lockAndReload(lockedWorkflowCase.getBuildLife());
            
            WorkflowStatusEnum status = lockedWorkflowCase.getStatus();
            if (status == null ||
                    WorkflowStatusEnum.QUEUED.equals(status) ||
                    WorkflowStatusEnum.WAITING_ON_AGENTS.equals(status)) {
                lockedBuildLife.setActualWorkspaceDate(workspaceDate);
                uow.commit();
                updated = true;
            }
            else {
                log.error("Skipping update of workspace date of workflow case "
                        + workflowCase.getId() + " because the status is "
                        + status);
            }
        }
        catch (PersistenceException e) {
            log.error("Unable to update the workspace date of workflow case "
                    + workflowCase.getId(), e);
        }
        finally {
            if (lockedBuildLife != null) {
                uow.releaseObjectLock(lockedBuildLife);
            }
            if (lockedWorkflowCase != null) {
                uow.releaseObjectLock(lockedWorkflowCase);
            }
        }
        
        return updated;
    }
    
    @Override
    public boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace) {
        boolean restartable = false;

        return restartable;
    }
    
    @Override
    public void restartJob(WorkflowDefinitionJobTrace jobTrace, JobRestartConfig config) throws PersistenceException, RequiredAgentOfflineException, JobException {
        log.error("The member " +
            "WorkflowServiceServer.restartJob(WorkflowDefinitionJobTrace, JobResetartConfig) " +
            "was called, but it doesn't do anything yet.");

    }
    
    /**
     * If the persisted server settings cannot be restored, the failure is logged and false is
     * returned.
     */
    protected boolean isServerInAdministrativeLock() {
        boolean inLock = false;
        
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            inLock = settings.isServerInAdministrativeLock();
        }
        catch (PersistenceException e) {
            log.warn("Unable to restore server setting to determine if server "
                    + "is in administrative lock.", e);
        }
        
        return inLock;
    }
    
    /**
     * Parses the workflow.trace.id property that start commits, and throws when it is absent, as
     * for a case whose engine workflow was never created. UUID.fromString throws
     * IllegalArgumentException on a malformed value.
     */
    protected UUID getWorkflowTraceUUID(WorkflowCase workflowCase) {
        BuildRequest request = workflowCase.getRequest();
        PropertyValue tracePropValue = request.getPropertyValue("workflow.trace.id");
        if (tracePropValue == null) {
            throw new RuntimeException("Unable to suspend workflow "
                    + workflowCase.getId() + " because no workflow "
                    + "trace property for indexing into the workflow engine "
                    + "was found on the request.");
        }
        
        return UUID.fromString(tracePropValue.getValue());
    }
}
