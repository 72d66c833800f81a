package com.torrotix.air.mw.worker;

/**
 * Thread group of the launcher's threads; reports exceptions that end them on standard error.
 */
class WorkerThreadGroup extends ThreadGroup {

    WorkerThreadGroup() {
        super("Worker");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        synchronized (System.err) {
            System.err.print("Uncaught exception in " + t.getName() + ": ");
            e.printStackTrace(System.err);
        }
    }
}
