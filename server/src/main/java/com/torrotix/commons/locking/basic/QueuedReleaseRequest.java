package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.Resource;

/**
 * A waiting release of a whole lock, or of one of its resources.
 */
class QueuedReleaseRequest {

    private final Lock lock;
    private final Resource resource;

    QueuedReleaseRequest(Lock lock) {
        this(lock, null);
    }

    QueuedReleaseRequest(Lock lock, Resource resource) {
        this.lock = lock;
        this.resource = resource;
    }

    Lock getLock() {
        return lock;
    }

    /**
     * @return the resource released, or null when the whole lock is
     */
    Resource getResource() {
        return resource;
    }
}
