/*
 * Bridges the lock service back into a paused workflow. Each callback holds three continuations
 * and, depending on how a lock request ends, resumes the workflow runtime with the matching one.
 * Abort resumes the aborted continuation and lock acquisition resumes the success one. Deadlock,
 * failure, inactivity and time-out all share the failure continuation. An acquired lock is parked
 * under the callback's id in a map shared by all instances, so the resumed workflow step can later
 * take it out with removeLock.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class ContinuationLockCallback
implements LockCallback {
    /**
     * Shared by every callback and touched only through the two static synchronized methods below.
     * An id used twice replaces the earlier lock.
     */
    private static Map<String, Lock> id2lockMap = new HashMap();
    private final String id;
    private final LockAcquirer lockAcquirer;
    private final Continuation lockAcquiredContinuation;
    private final Continuation failureContinuation;
    private final Continuation abortedContinuation;

    static synchronized void setLock(String id, Lock lock) {
        id2lockMap.put(id, lock);
    }

    static synchronized Lock removeLock(String id) {
        return id2lockMap.remove(id);
    }

    ContinuationLockCallback(String id, LockAcquirer lockAcquirer, Continuation lockAcquiredContinuation, Continuation failureContinuation, Continuation abortedContinuation) {
        this.id = id;
        this.lockAcquirer = lockAcquirer;
        this.lockAcquiredContinuation = lockAcquiredContinuation;
        this.failureContinuation = failureContinuation;
        this.abortedContinuation = abortedContinuation;
    }

    public void abort() {
        this.sendContinuation(this.abortedContinuation);
    }

    public void deadlock() {
        this.sendContinuation(this.failureContinuation);
    }

    public void failed(Throwable t) {
        this.sendContinuation(this.failureContinuation);
    }

    public LockAcquirer getAcquirer() {
        return this.lockAcquirer;
    }

    public void inactive() {
        this.sendContinuation(this.failureContinuation);
    }

    /**
     * The lock is stored before the workflow resumes, so the continued step can already find it
     * under this id.
     */
    public void lockAcquired(Lock lock) {
        ContinuationLockCallback.setLock(this.id, lock);
        this.sendContinuation(this.lockAcquiredContinuation);
    }

    public void timeOut() {
        this.sendContinuation(this.failureContinuation);
    }

    /**
     * Looks up the runtime from the service registry on each call rather than holding it in a
     * field.
     */
    protected void sendContinuation(Continuation continuation) {
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        workflowRuntime.continueWorkflow(continuation);
    }

    public String getCallbackId() {
        return this.id;
    }

    public Continuation getLockAcquiredContinuation() {
        return this.lockAcquiredContinuation;
    }

    public Continuation getFailureContinuation() {
        return this.failureContinuation;
    }

    public Continuation getAbortedContinuation() {
        return this.abortedContinuation;
    }
}
