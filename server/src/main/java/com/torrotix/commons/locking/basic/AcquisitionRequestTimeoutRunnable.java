package com.torrotix.commons.locking.basic;

/**
 * The thread of a {@link BasicLockManager} that times out waiting requests.
 */
class AcquisitionRequestTimeoutRunnable implements Runnable {

    private final BasicLockManager manager;

    AcquisitionRequestTimeoutRunnable(BasicLockManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.processRequestTimeouts();
    }
}
