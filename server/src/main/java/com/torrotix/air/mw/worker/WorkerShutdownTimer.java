package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;

/**
 * Halts the worker JVM with the shutdown reason's code if the shutdown hooks have not finished
 * after the shutdown delay.
 */
class WorkerShutdownTimer extends Thread {

    private final long delay;
    private final ShutdownReason reason;

    WorkerShutdownTimer(long delay, ShutdownReason reason) {
        super("WorkerShutdownTimer");
        this.delay = delay;
        this.reason = reason;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            return;
        }
        System.err.println("Worker shutdown took longer than " + delay + " ms; halting");
        Runtime.getRuntime().halt(reason.getCode());
    }
}
