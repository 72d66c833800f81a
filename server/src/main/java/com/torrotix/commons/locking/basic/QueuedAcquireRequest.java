package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.ResourceRequest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A waiting lock request of a {@link BasicLockManager}.
 */
class QueuedAcquireRequest {

    private static final AtomicLong sequenceGenerator = new AtomicLong();

    private final LockCallback callback;
    private final ResourceRequest request;
    private final Date timeOutDate;
    /** the order requests were queued in, to tell apart requests with equal time outs */
    private final long sequence = sequenceGenerator.getAndIncrement();
    private int priority;

    QueuedAcquireRequest(LockCallback callback, ResourceRequest request, Date timeOutDate) {
        this.callback = callback;
        this.request = request;
        this.timeOutDate = timeOutDate;
        loadPriority();
    }

    LockCallback getCallback() {
        return callback;
    }

    ResourceRequest getRequest() {
        return request;
    }

    /**
     * @return the time out, or null when the request waits forever
     */
    Date getTimeOutDate() {
        return timeOutDate;
    }

    boolean isTimedOut() {
        return timeOutDate != null && timeOutDate.getTime() <= System.currentTimeMillis();
    }

    /**
     * Reads the priority of the acquirer again.
     */
    void loadPriority() {
        priority = callback.getAcquirer().getAcquirePriority();
    }

    int getPriority() {
        return priority;
    }

    long getSequence() {
        return sequence;
    }
}
