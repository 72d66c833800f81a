package com.torrotix.commons.locking.basic;

import java.util.Comparator;

/**
 * Orders requests with a time out by it, earliest first; requests with equal time outs by the order
 * they were queued in, so no two requests compare equal.
 */
class QueuedAcquireRequestTimeOutComparator implements Comparator<QueuedAcquireRequest> {

    @Override
    public int compare(QueuedAcquireRequest r1, QueuedAcquireRequest r2) {
        int result = r1.getTimeOutDate().compareTo(r2.getTimeOutDate());
        if (result == 0) {
            result = Long.compare(r1.getSequence(), r2.getSequence());
        }
        return result;
    }
}
