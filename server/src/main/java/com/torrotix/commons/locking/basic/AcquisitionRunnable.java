/*
 * Runs the lock manager's request processing loop on its own thread; an interruption ends that
 * loop for good and is only logged, not rethrown, so the thread then simply ends.
 */
package com.torrotix.commons.locking.basic;

import org.apache.log4j.Logger;

/**
 * The processing thread of a {@link BasicLockManager}.
 */
class AcquisitionRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(AcquisitionRunnable.class);

    private final BasicLockManager manager;

    AcquisitionRunnable(BasicLockManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.processRequests();
        }
        catch (InterruptedException e) {
            log.warn("Lock manager " + manager.getName() + " interrupted, no more lock requests are processed");
        }
    }
}
