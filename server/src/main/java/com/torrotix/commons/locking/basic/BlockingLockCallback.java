/*
 * Turns the asynchronous callbacks of one lock request into a result a thread can block on. The
 * first callback to arrive records its outcome and wakes every thread in waitForEvent; later
 * callbacks leave that outcome as it is. After waitForEvent returns, the is-methods and getLock or
 * getFailure tell what happened.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;

/**
 * Lets a thread wait for the end of its own lock request.
 */
class BlockingLockCallback implements LockCallback {

    private enum Outcome { ACQUIRED, TIMED_OUT, ABORTED, DEADLOCKED, FAILED, INACTIVE }

    private final LockAcquirer acquirer;
    private Outcome outcome;
    private Lock lock;
    private Throwable failure;

    BlockingLockCallback(LockAcquirer acquirer) {
        this.acquirer = acquirer;
    }

    /**
     * Waits until the request has ended.
     */
    synchronized void waitForEvent() throws InterruptedException {
        // The loop guards against spurious wake-ups, and returns at once if the request already
        // ended before the wait began.
        while (outcome == null) {
            wait();
        }
    }

    private synchronized void end(Outcome outcome) {
        // Only the first outcome counts: an abort arriving after the lock was acquired leaves
        // ACQUIRED in place.
        if (this.outcome == null) {
            this.outcome = outcome;
            notifyAll();
        }
    }

    @Override
    public LockAcquirer getAcquirer() {
        return acquirer;
    }

    @Override
    public void lockAcquired(Lock lock) {
        synchronized (this) {
            // The lock is stored before end wakes the waiters, so a thread woken by ACQUIRED finds
            // it through getLock.
            this.lock = lock;
        }
        end(Outcome.ACQUIRED);
    }

    @Override
    public void abort() {
        end(Outcome.ABORTED);
    }

    @Override
    public void timeOut() {
        end(Outcome.TIMED_OUT);
    }

    @Override
    public void deadlock() {
        end(Outcome.DEADLOCKED);
    }

    @Override
    public void failed(Throwable t) {
        synchronized (this) {
            // A failure reported after another outcome has been set is not recorded.
            if (outcome == null) {
                this.failure = t;
            }
        }
        end(Outcome.FAILED);
    }

    @Override
    public void inactive() {
        end(Outcome.INACTIVE);
    }

    synchronized boolean isAcquired() {
        return outcome == Outcome.ACQUIRED;
    }

    synchronized boolean isTimedOut() {
        return outcome == Outcome.TIMED_OUT;
    }

    synchronized boolean isAborted() {
        return outcome == Outcome.ABORTED;
    }

    synchronized boolean isDeadlocked() {
        return outcome == Outcome.DEADLOCKED;
    }

    synchronized boolean isFailed() {
        return outcome == Outcome.FAILED;
    }

    synchronized Throwable getFailure() {
        return failure;
    }

    synchronized Lock getLock() {
        return lock;
    }

    @Override
    public String toString() {
        return "BlockingLockCallback[" + acquirer + "]";
    }
}
