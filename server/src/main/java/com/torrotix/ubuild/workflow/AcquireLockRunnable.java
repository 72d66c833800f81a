/*
 * Asks the lock manager to grant a resource request on behalf of a lock acquirer, and turns the
 * outcome into one of three workflow continuations. run wraps the continuations and the callback
 * id in a ContinuationLockCallback and hands it, with the request, to the LockManager from
 * LockManagerService. AcquireWorkflowLockActivity builds this object and queues it as post-commit
 * work.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.ubuild.services.lock.LockManagerService;

import org.apache.log4j.Logger;

/**
 * Runnable used to call the lock framework. On failure to request the lock, the callback is
 * notified of the failure.
 */
class AcquireLockRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(AcquireLockRunnable.class);

    final LockAcquirer lockAcquirer;
    final ResourceRequest resourceRequest;
    final String callbackId;
    final Continuation lockAcquiredContinuation;
    final Continuation failureContinuation;
    final Continuation abortedContinuation;

    AcquireLockRunnable(
            LockAcquirer lockAcquirer,
            ResourceRequest resourceRequest,
            String callbackId,
            Continuation lockAcquiredContinuation,
            Continuation failureContinuation,
            Continuation abortedContinuation) {

        this.lockAcquirer = lockAcquirer;
        this.resourceRequest = resourceRequest;
        this.callbackId = callbackId;
        this.lockAcquiredContinuation = lockAcquiredContinuation;
        this.failureContinuation = failureContinuation;
        this.abortedContinuation = abortedContinuation;
    }

    public void run() {
        ContinuationLockCallback callback =
            new ContinuationLockCallback(callbackId, lockAcquirer, lockAcquiredContinuation,
                    failureContinuation, abortedContinuation);
        try {
            LockManager lm = LockManagerService.getLockManager();
            lm.acquireLock(callback, resourceRequest);
        }
        catch (Exception e) {
            log.error("Error attempting lock acquisition", e);
            try {
                // The same callback given to acquireLock receives the failure, so a request that
                // never reached the lock manager still takes the failure continuation.
                callback.failed(e);
            }
            catch (Exception e2) {
                // A failure while notifying is only logged, so no Exception from either step
                // escapes run.
                log.error("Failed to notify callback of failed lock acquisition attempt", e2);
            }
        }
    }
}
