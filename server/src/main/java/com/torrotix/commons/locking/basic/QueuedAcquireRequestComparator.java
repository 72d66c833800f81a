package com.torrotix.commons.locking.basic;

import java.util.Comparator;

/**
 * Orders waiting requests: higher acquirer priority first, then earlier ordering time, then the
 * order they were queued in.
 */
class QueuedAcquireRequestComparator implements Comparator<QueuedAcquireRequest> {

    private final BasicLockManager manager;

    QueuedAcquireRequestComparator(BasicLockManager manager) {
        this.manager = manager;
    }

    @Override
    public int compare(QueuedAcquireRequest r1, QueuedAcquireRequest r2) {
        int result = Integer.compare(r2.getPriority(), r1.getPriority());
        if (result == 0) {
            result = Long.compare(r1.getRequest().getOrderingTime(), r2.getRequest().getOrderingTime());
        }
        if (result == 0) {
            result = Long.compare(r1.getSequence(), r2.getSequence());
        }
        return result;
    }
}
