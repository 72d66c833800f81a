/*
 * Runs a job trace's enabled child activities one at a time, optionally after first waiting for an
 * agent lock. executeJobTrace stores the trace on the workflow context and then chooses a path: it
 * starts at once through executeFirstStep, or it calls acquireAgent, which queues an
 * AcquireLockRunnable to run after commit. That runnable's continuations call back into
 * lockAcquired, lockAcquisitionFailure or lockAcquisitionAborted. executeFirstStep creates a
 * context for every enabled child but starts only the first. From then on, childClosed runs as
 * each child ends and either starts the next child or completes the job. The lock reaches
 * lockAcquired through a callback id kept on the context and looked up in
 * ContinuationLockCallback.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.ResourceTypes;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentSelector;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Children run strictly in sequence: each one after the first is started from childClosed of its
 * predecessor, so the parent stays EXECUTING until the last child closes or a failure closes it.
 */
public abstract class JobTraceActivity extends AbstractWorkflowActivity {

    /**
	 * Serial version UID
	 */
    private static final long serialVersionUID = 1L;
    
    private static final Logger log =
        Logger.getLogger(JobTraceActivity.class);

    /**
     * Used by executeJobTrace to build the agent lock request; a null request from it means the
     * job runs on an already selected agent without locking.
     */
    private final AgentResourceRequestFactory agentResourceRequestFactory;

    public JobTraceActivity(String name,
        UBuildWorkflowExecutionContextFactory contextFactory,
        AgentResourceRequestFactory agentResourceRequestFactory) {
        
        super(name, contextFactory);
        this.agentResourceRequestFactory = agentResourceRequestFactory;
    }
    
    protected AgentResourceRequestFactory getAgentResourceRequestFactory() {
        return agentResourceRequestFactory;
    }

    /**
     * Called when a child context closes; only SUCCEEDED goes to processChildSuccess, and every
     * other result goes to processChildFailure. Exceptions thrown while handling are logged and
     * the unit of work is cancelled rather than rethrown; only a PersistenceException reaching the
     * outer catch is wrapped in a PersistenceRuntimeException.
     */
    protected void childClosed(ExecutionContext executionContext,
            ExecutionContext childExecutionContext) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("Closing child " + childExecutionContext.getId() + " of " + executionContext.getId());
            }
            
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
                LoggingContext logContext = workflowContext.createJobLoggingContext();
                try {
                    if (childExecutionContext.getExecutionResult() == ExecutionResult.SUCCEEDED) {
                        processChildSuccess(executionContext, childExecutionContext);
                    }
                    else {
                        processChildFailure(executionContext, childExecutionContext);
                    }
                }
                finally {
                    logContext.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                // Cancelling before close discards partial changes made by a handler that threw,
                // for example the "not found" exception from processChildSuccess.
                uow.cancel();
            }
            finally {
                uow.close();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Walks the parent's ordered children, finds the one that closed and starts only the child
     * right after it. For example, with children A, B and C, closing A starts B, while closing C
     * finds no successor and calls lastChildClosed. A closed child missing from the list is an
     * error.
     */
    protected void processChildSuccess(ExecutionContext executionContext,
            ExecutionContext childExecutionContext) {

        if (log.isTraceEnabled()) {
            log.trace("Child execution succeeded: " + childExecutionContext.getId() + " / " + executionContext.getId());
        }
        
        boolean foundChild = false;
        boolean hadNextChild = false;
        for (ExecutionContext childContext : executionContext.getChildExecutionContexts()) {
            if (foundChild == false) {
                if (childContext.equals(childExecutionContext)) {
                    foundChild = true;
                }
            }
            else {
                // Set before the start attempt so that a failed start, which already completes and
                // closes the job in the catch, does not also trigger lastChildClosed.
                hadNextChild = true;
                try {
                    childContext.executeActivityAsync();
                }
                catch (Exception e) {
                    log.error("Failed to execute the job's child activity.", e);
                    UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
                    workflowContext.completeJob(JobStatusEnum.FAILED);
                    executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    executionContext.closeActivity();
                }
                // The break ensures that only one successor is started; later children wait for
                // their own predecessor to close.
                break;
            }
        }
        
        if (foundChild == false) {
            throw new RuntimeException("Child execution context not found.");
        }
        
        if (hadNextChild == false) {
            UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
            lastChildClosed(workflowContext);
        }
    }
    
    /**
     * Hook reached when the final child succeeds; overriding code can run before the job is
     * completed and the parent activity closed.
     */
    protected void lastChildClosed(UBuildWorkflowExecutionContext workflowContext) {
        workflowContext.completeJob(null);
        workflowContext.getExecutionContext().closeActivity();
    }

    /**
     * Any unsuccessful child ends the whole job, and the remaining children are never started;
     * only a FAULTED child also moves the parent to FAULTING.
     */
    protected void processChildFailure(ExecutionContext executionContext,
            ExecutionContext childExecutionContext) {

        if (log.isTraceEnabled()) {
            log.trace("Child execution unsuccessful: " + childExecutionContext.getId() + " / " + executionContext.getId());
        }
        
        if (childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
            executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
        }
        
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
        workflowContext.completeJob(null);
        executionContext.closeActivity();
    }

    /**
     * Continuation run once the queued lock request is granted. The lock is found by the callback
     * id stored in acquireAgent. The agent and working-directory resources are copied onto the job
     * trace and context and committed, and then the children are started. Any exception inside the
     * try makes this return FAULTING.
     */
    public ExecutionStatus lockAcquired(ExecutionContext executionContext)
                throws Exception {

        ExecutionStatus status = ExecutionStatus.CLOSED;
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
        String callbackId = workflowContext.getAgentLockCallbackId();
        Lock lock = ContinuationLockCallback.removeLock(callbackId);
        // This throw comes before the try, so the caller gets the exception instead of a FAULTING
        // status.
        if (lock == null) {
            throw new Exception("Lock not found for callback: " + callbackId);
        }
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            LoggingContext logContext = workflowContext.createJobLoggingContext();
            try {
                log.info("Lock acquired for job " + workflowContext.getJobTraceId());
                JobTrace jobTrace = workflowContext.getJobTrace();
                // update job trace with agent and work dir
                List<Resource> resList = lock.getResources();
                Resource agentRes = null;
                Resource workDirRes = null;
                // If several resources share a type, the last one in the list is the one used.
                for (Resource resource : resList) {
                    if (ResourceTypes.AGENT.equals(resource.getType())) {
                        agentRes = resource;
                    }
                    else if (ResourceTypes.WORK_DIR.equals(resource.getType())) {
                        workDirRes = resource;
                    }
                }
                if (agentRes != null) {
                    Agent agent = LockableResourceFactory.getInstance().getAgentForResource(agentRes);
                    log.info("Acquired agent: " + agent.getName());
                    jobTrace.setAgent(agent);
                    workflowContext.setAgentId(agent.getId());
                }
                if (workDirRes != null) {
                    String workDir = LockableResourceFactory.getInstance().getWorkDirForResource(workDirRes);
                    log.info("Acquired working directory: " + workDir);
                    // The working directory is kept both as a trace property and on the context,
                    // so later steps can read it from either place.
                    jobTrace.setProperty("work.dir.path", workDir);
                    workflowContext.setWorkingDirectory(workDir);
                }
                
                // Committing first persists the acquired agent and directory even if starting the
                // children then fails.
                uow.commit();
                status = executeFirstStep(workflowContext, jobTrace);
            }
            finally {
                logContext.close();
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            status = ExecutionStatus.FAULTING;
            uow.cancel();
        }
        finally {
            uow.close();
        }
        
        return status;
    }

    /**
     * Continuation for a failed lock request: the job is recorded as FAILED.
     */
    public ExecutionStatus lockAcquisitionFailure(ExecutionContext executionContext)
                throws Exception {
        
        return lockAcquisitionFailure(executionContext, JobStatusEnum.FAILED);
    }
    
    /**
     * Continuation for an aborted lock request: the job is recorded as ABORTED.
     */
    public ExecutionStatus lockAcquisitionAborted(ExecutionContext executionContext)
                throws Exception {
        
        return lockAcquisitionFailure(executionContext, JobStatusEnum.ABORTED);
    }

    /**
     * Never returns a status, because it always ends by throwing. Before that, it marks the trace
     * with an end date and the given status, unless the trace is already done, so an earlier final
     * status is not overwritten. In that case nothing is committed.
     */
    protected ExecutionStatus lockAcquisitionFailure(ExecutionContext executionContext,
                                        JobStatusEnum status)
                throws Exception {
        
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
        
        // Set outside the unit of work, so the flag is on the context even when saving the trace
        // fails.
        executionContext.setRuntimeProperty("skip.steps", "true");
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            LoggingContext logContext = workflowContext.createJobLoggingContext();
            try {
                JobTrace jobTrace = workflowContext.getJobTrace();
                if (!jobTrace.isDone()) {
                    jobTrace.setEndDate(new Date());
                    jobTrace.setStatus(status);
                    uow.commit();
                }
            }
            finally {
                logContext.close();
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            uow.cancel();
        }
        finally {
            uow.close();
        }
        
        throw new Exception("Lock acquisition failed for job '" + getName() + "'.");
    }

    /**
     * Entry point for running a trace. There are three paths: with no selector the job starts
     * immediately; a non-null lock request returns EXECUTING while the lock is acquired
     * asynchronously; a null request takes the first selected agent directly. Any exception marks
     * the trace FAILED, commits it and is rethrown.
     */
    protected ExecutionStatus executeJobTrace(UBuildWorkflowExecutionContext workflowContext,
            WorkflowDefinitionJobTrace jobTrace,
            AgentSelector agentSelector) 
    throws RequiredAgentOfflineException, Exception {
        
        workflowContext.setJobTraceId(jobTrace.getId());
        LookupContext.getCurrent().setJobTrace(jobTrace);
        setBuildLifeActualWorkspaceDate(jobTrace);
        ExecutionStatus executionStatus = null;
        
        LoggingContext logContext = workflowContext.createJobLoggingContext();
        try {
            JobStatusEnum status = null;
            try {
                if (agentSelector == null) {
                    executionStatus = executeFirstStep(workflowContext, jobTrace);
                }
                else {
                    String workDir = getResolvedWorkDir(jobTrace);
                    ResourceRequest request = getAgentResourceRequestFactory().createResourceRequest(workflowContext, agentSelector, workDir);
                    if (request != null) {
                        acquireAgent(workflowContext, request, jobTrace, jobTrace);
                        executionStatus = ExecutionStatus.EXECUTING;
                    }
                    else {
                        // Index 0 needs at least one selected agent; with an empty array the
                        // resulting exception is caught below and the trace is completed as
                        // FAILED.
                        Agent agent = agentSelector.getSelectedAgents()[0];
                        jobTrace.setAgent(agent);
                        workflowContext.setAgentId(agent.getId());
                        executionStatus = executeFirstStep(workflowContext, jobTrace);
                    }
                }
            }
            catch (Exception e) {
                status = JobStatusEnum.FAILED;
                throw e;
            }
            finally {
                // status is set only in the catch, so completion here happens only on failure; the
                // success paths leave completion to the children or to the lock continuations.
                if (status != null) {
                    workflowContext.completeJobTrace(jobTrace, status);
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
     * Keeps an existing start date, marks the trace RUNNING and commits. It then creates contexts
     * for all enabled children up front, numbering them from the context's step sequence, and
     * executes only the first. With no enabled children the job is completed at once and CLOSED is
     * returned.
     */
    protected ExecutionStatus executeFirstStep(
                                   UBuildWorkflowExecutionContext workflowContext,
                                   JobTrace jobTrace) throws Exception {
        
        if (jobTrace.getStartDate() == null) {
            jobTrace.setStartDate(new Date());
        }
        jobTrace.setStatus(JobStatusEnum.RUNNING);
        UnitOfWork.getCurrent().commit();
        
        Integer stepSequence = workflowContext.getStepSequence();
        
        ExecutionContext firstContext = null;
        
        // create a child context for each child
        for (Activity child : getEnabledChildren()) {
            log.trace("Creating context for job trace activity child: " + child.getClass().getSimpleName() + " - " + child.getName());
            
            ExecutionContext childContext = workflowContext.getExecutionContext().createChild(child);
            
            UBuildWorkflowExecutionContext childWorkflowContext = new UBuildWorkflowExecutionContext(childContext);
            // Example: the sequence starts at 5 and the children are a plain step, a parallel
            // activity with three children, and a plain step. They get 6, 7 and 10, because the
            // parallel activity reserves 7 to 9, and 10 is stored back on the context.
            childWorkflowContext.setStepSequence(++stepSequence);
            
            // if the child is a parallel activity, we need to add additional sequence numbers equal to the 
            // number of its children minus the number used by the parallel activity itself
            if (child instanceof ParallelActivity) {
                ParallelActivity parallelChild = (ParallelActivity) child;
                stepSequence += parallelChild.getChildren().size() - 1;
            }
            
            if (firstContext == null) {
                firstContext = childContext;
            }
        }
        workflowContext.setStepSequence(stepSequence);
        
        // execute first context
        ExecutionStatus result;
        // Only the first child is started here; processChildSuccess starts each following one as
        // its predecessor closes.
        if (firstContext != null) {
            firstContext.executeActivityAsync();
            result = ExecutionStatus.EXECUTING;
        }
        else {
            workflowContext.completeJob(null);
            result = ExecutionStatus.CLOSED;
        }
        return result;
    }

    /**
     * Marks the trace WAITING_ON_AGENTS and commits. It then stores a new callback id on the
     * context for lockAcquired to read, and builds the three continuations by method name. Those
     * strings must match the method names in this class.
     */
    protected void acquireAgent(UBuildWorkflowExecutionContext workflowContext,
                                ResourceRequest resourceRequest,
                                LockAcquirer lockAcquirer,
                                JobTrace jobTrace) throws Exception {

        jobTrace.setStatus(JobStatusEnum.WAITING_ON_AGENTS);
        UnitOfWork.getCurrent().commit();

        String callbackId = workflowContext.createAndSetAgentLockCallbackId();
        Continuation lockAcquiredContinuation = workflowContext.createContinuation("lockAcquired");
        Continuation failureContinuation = workflowContext.createContinuation("lockAcquisitionFailure");
        Continuation abortedContinuation = workflowContext.createContinuation("lockAcquisitionAborted");
        AcquireLockRunnable runnable = new AcquireLockRunnable(lockAcquirer, 
                                                               resourceRequest, 
                                                               callbackId, 
                                                               lockAcquiredContinuation,
                                                               failureContinuation,
                                                               abortedContinuation);

        // Queued to run after commit, so the waiting status, callback id and continuations are
        // persisted before the lock can be granted and the continuations can run.
        workflowContext.getExecutionContext().queuePostCommitWork(runnable);
    }
    
    /**
     * Gets the raw working-directory pattern for the trace from WorkDirFactory and expands its
     * parameters with ParameterResolver; executeJobTrace calls it after setting the current trace
     * on LookupContext.
     */
    protected String getResolvedWorkDir(JobTrace jobTrace) {
        WorkDirFactory workDirFactory = new WorkDirFactory();
        String workDir = workDirFactory.getWorkDir(jobTrace);
        String resolvedWorkDir = ParameterResolver.resolve(workDir);
        log.info("Resolved working directory '" + workDir + "' to '" + resolvedWorkDir + "'.");
        return resolvedWorkDir;
    }

    /**
     * Acts only on build life traces, copying the build life's actual workspace date into
     * WorkspaceDate for that trace; other trace types are left unchanged.
     */
    protected void setBuildLifeActualWorkspaceDate(JobTrace jobTrace)
            throws PersistenceException {

        if (jobTrace instanceof BuildLifeJobTrace) {
            BuildLifeJobTrace buildLifeJobTrace = (BuildLifeJobTrace) jobTrace;
            BuildLife buildLife = buildLifeJobTrace.getBuildLife();
            WorkspaceDate.setDate(buildLife.getActualWorkspaceDate(), jobTrace);
        }
    }
}
