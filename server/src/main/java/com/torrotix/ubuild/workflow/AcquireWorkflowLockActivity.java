/*
 * Drives the lock step of a workflow. execute gathers the workflow's lockable resources and either
 * marks the case RUNNING at once, or sets it QUEUED, queues an AcquireLockRunnable and returns
 * EXECUTING. The runnable's outcome comes back through continuations named after lockAcquired,
 * lockAcquisitionFailure and lockAcquisitionAborted; each drops the stored callback id, the first
 * marks the case running and the other two throw. The WorkflowCase itself is the lock acquirer in
 * every call to the lock manager, which ties waiting requests, held locks and cancel together.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.locking.CompositeResourceRequest;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.domain.workflow.template.LockableResourceRef;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Activity used to request resource locks.
 * Any lockable resources used in this workflow will be requested from the lock manager.
 * If the lock is already owned by the workflow, we don't need to request it again and can just set
 * the status to RUNNING.
 */
public class AcquireWorkflowLockActivity
extends AbstractWorkflowActivity {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AcquireWorkflowLockActivity.class);

    public AcquireWorkflowLockActivity(
            String name,
            UBuildWorkflowExecutionContextFactory contextFactory) {

        super(name, contextFactory);
    }

    /**
     * Aborts any request this case has waiting in the lock manager, sets the workflow.abort
     * runtime property to "true" and returns CANCELING rather than closing.
     */
    protected ExecutionStatus cancel(ExecutionContext executionContext)
    throws Exception {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);

        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            log.info("Cancelling workflow resource lock acquisition.");

            LockManager lm = LockManagerService.getLockManager();
            lm.abortAcquirerWaitingForLocks(workflowContext.getWorkflowCase());

            executionContext.setRuntimeProperty("workflow.abort", "true");

            return ExecutionStatus.CANCELING;
        }
        finally {
            uow.close();
        }
    }

    /**
     * Returns CLOSED when there is nothing to wait for, and EXECUTING once a lock request has been
     * queued.
     */
    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext)
    throws Exception {
        // A system unit of work is opened because markWorkflowAsRunning and acquireLock commit
        // through UnitOfWork.getCurrent(); it closes after the logging context.
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
            try {
                List<Resource> resList = new ArrayList<Resource>();
                List<ResourceRequest> resReqList = new ArrayList<ResourceRequest>();

                WorkflowCase workflowCase = workflowContext.getWorkflowCase();

                // The ordering time will be the start time of the workflow
                long orderingTime = getOrderingTime(workflowCase);
                // Fills both lists in step: one SimpleResourceRequest and its resource for each
                // ref that resolves.
                addLockableResourceRequests(workflowCase,orderingTime,resReqList,resList);

                // An empty resList also covers refs that all resolved to null, so such a workflow
                // runs without locks.
                if (resList.isEmpty()) {
                    // no locks requested; mark workflow as running
                    log.info("No resource locks to acquire.");

                    markWorkflowAsRunning(workflowCase);

                    return ExecutionStatus.CLOSED;
                }
                else if (areResourcesAlreadyAcquired(workflowCase, resList)) {
                    // the workflow already has the resources it needs; mark workflow as running
                    log.info("Workflow resources already acquired.");

                    markWorkflowAsRunning(workflowCase);

                    return ExecutionStatus.CLOSED;
                }
                else {
                    log.info("Requesting workflow resources...");

                    acquireLock(workflowCase, workflowContext, resReqList, orderingTime);

                    // EXECUTING leaves the activity open until one of the queued continuations
                    // resumes it.
                    return ExecutionStatus.EXECUTING;
                }
            }
            finally {
                logContext.close();
            }
        }
        finally {
            uow.close();
        }
    }

    /**
     * Reached through the "lockAcquired" continuation built in acquireLock. It removes the
     * callback id stored for this case, then marks the case RUNNING and commits inside its own
     * unit of work.
     */
    public ExecutionStatus lockAcquired(ExecutionContext executionContext)
    throws Exception {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);

        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
            try {
                log.info("Acquisition of resource locks for the workflow completed.");

                String callbackId = workflowContext.getWorkflowLockCallbackId();
                ContinuationLockCallback.removeLock(callbackId);

                WorkflowCase workflowCase = workflowContext.getWorkflowCase();

                markWorkflowAsRunning(workflowCase);

                return ExecutionStatus.CLOSED;
            }
            finally {
                logContext.close();
            }
        }
        finally {
            uow.close();
        }
    }

    /**
     * Reached through "lockAcquisitionFailure". After logging and removing the callback id it
     * throws, so the failure reaches the workflow engine as an exception; it opens no unit of
     * work, as it writes nothing.
     */
    public ExecutionStatus lockAcquisitionFailure(ExecutionContext executionContext)
    throws Exception {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);

        LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
        try {
            String message =
                "Acquisition of resource locks for the workflow " + workflowContext.getWorkflowCaseId() + " failed.";
            log.error(message);

            String callbackId = workflowContext.getWorkflowLockCallbackId();
            ContinuationLockCallback.removeLock(callbackId);

            throw new Exception(message);
        }
        finally {
            logContext.close();
        }
    }

    /**
     * Works like lockAcquisitionFailure but is reached through "lockAcquisitionAborted", and its
     * message says aborted.
     */
    public ExecutionStatus lockAcquisitionAborted(ExecutionContext executionContext)
    throws Exception {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);

        LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
        try {
            String message =
                "Acquisition of resource locks for the workflow " + workflowContext.getWorkflowCaseId() + " aborted.";
            log.error(message);

            String callbackId = workflowContext.getWorkflowLockCallbackId();
            ContinuationLockCallback.removeLock(callbackId);

            throw new Exception(message);
        }
        finally {
            logContext.close();
        }
    }

    /**
     * If the passed resources are a subset of one of this workflow's current locks, this returns true.
     * @param workflowCase the workflow case
     * @param resList list of lockable resources
     * @return true if the passed resource list is a subset of one of the workflow's current locks
     */
    protected boolean areResourcesAlreadyAcquired(WorkflowCase workflowCase, List<Resource> resList) {
        // Each lock is checked on its own: with lock A on {r1} and lock B on {r2}, a resList of
        // {r1, r2} gives false and the resources are requested again. No current locks also gives
        // false.
        boolean lockAlreadyAcquired = false;

        LockManager lm = LockManagerService.getLockManager();
        List<Lock> currentLocks = lm.getAllLocksForLockAcquirer(workflowCase);
        for (Lock currentLock : currentLocks) {
            if (currentLock.getResources().containsAll(resList)) {
                lockAlreadyAcquired = true;
                break;
            }
        }

        return lockAlreadyAcquired;
    }

    protected void markWorkflowAsRunning(WorkflowCase workflowCase)
    throws PersistenceException {
        // Needs an open UnitOfWork, since it commits the current one; both callers open a system
        // unit of work first.
        workflowCase.setStatus(WorkflowStatusEnum.RUNNING);

        // Set the start date if it hasn't been set yet
        if(workflowCase.getStartDate() == null) {
            workflowCase.setStartDate(new Date());
        }

        // The commit saves the status and any new start date together.
        UnitOfWork.getCurrent().commit();
    }

    protected void acquireLock(
            WorkflowCase workflowCase,
            UBuildWorkflowExecutionContext workflowContext,
            List<ResourceRequest> resReqList,
            long orderingTime)
    throws Exception {
        // Before acquiring a lock, the status gets set to 'queued'.
        workflowCase.setStatus(WorkflowStatusEnum.QUEUED);
        // Committed through the unit of work opened in execute, before the callback id and
        // continuations are created.
        UnitOfWork.getCurrent().commit();

        // The new id is kept on the context so lockAcquired and the two failure handlers can read
        // it back with getWorkflowLockCallbackId and remove it.
        String callbackId = workflowContext.createAndSetWorkflowLockCallbackId();

        // Each continuation name matches a handler method of this class.
        Continuation lockAcquiredContinuation = workflowContext.createContinuation("lockAcquired");
        Continuation failureContinuation = workflowContext.createContinuation("lockAcquisitionFailure");
        Continuation abortedContinuation = workflowContext.createContinuation("lockAcquisitionAborted");

        // All simple requests travel as one composite request with the same orderingTime; the
        // third argument is their count, e.g. 2 for two resources.
        ResourceRequest resourceRequest = new CompositeResourceRequest(orderingTime, resReqList, resReqList.size());
        // The WorkflowCase is passed as the LockAcquirer, the same object that cancel and
        // areResourcesAlreadyAcquired give the lock manager.
        AcquireLockRunnable runnable = new AcquireLockRunnable(workflowCase, resourceRequest, callbackId,
                lockAcquiredContinuation, failureContinuation, abortedContinuation);

        // Put the runnable on the queue so it'll run after the transaction commits
        workflowContext.getExecutionContext().queuePostCommitWork(runnable);
    }

    /**
     * A case whose start date is epoch millisecond 1000 orders at 1000; as markWorkflowAsRunning
     * never overwrites a set start date, the value stays the same after that.
     */
    protected long getOrderingTime(WorkflowCase workflowCase) {
        // Use the workflow start date, or the current time if it has not been set
        Date workflowStartDate = workflowCase.getStartDate();
        long orderingTime =
            (workflowStartDate != null) ? workflowStartDate.getTime() : System.currentTimeMillis();
        return orderingTime;
    }

    protected void addLockableResourceRequests(
            WorkflowCase workflowCase,
            long orderingTime,
            List<ResourceRequest> resReqList,
            List<Resource> resList) {

        // A null or empty ref list adds nothing, leaving both lists empty.
        Workflow workflow = workflowCase.getWorkflow();
        List<LockableResourceRef> lockResRefList = workflow.getLockableResourceRefs();
        if ((lockResRefList != null) && (lockResRefList.size() > 0)) {
            log.info("Workflow acquiring " + lockResRefList.size() + " lockable resources");

            // Bind a LookupContext to resolve the LockableResource objects
            LookupContext context = new LookupContext(workflowCase, null);
            LookupContext.bind(context);
            try {
                for (LockableResourceRef lockResRef : lockResRefList) {
                    // getLockableResource runs while the LookupContext is bound; refs that resolve
                    // to null are skipped without a log entry.
                    LockableResource lockRes = lockResRef.getLockableResource();
                    if (lockRes != null) {
                        // Exclusivity comes from each ref, while resList gets the bare resource
                        // for the subset check in areResourcesAlreadyAcquired.
                        resReqList.add(new SimpleResourceRequest(orderingTime, lockRes, lockResRef.isExclusive()));
                        resList.add(lockRes);
                    }
                }
            }
            finally {
                // Clear the bound LookupContext
                LookupContext.unbind();
            }
        }
    }
}
