package com.torrotix.air.mw.common;

import java.io.IOException;

/**
 * The monitor's side of the link to one worker process: start it, ask it to stop, force it to
 * stop and wait for the reason it ended.
 */
public interface MonitorPort {

    void startWorker() throws IOException;

    void shutdownWorker();

    void terminateWorker();

    ShutdownReason waitForWorkerShutdown() throws InterruptedException;

    ShutdownReason waitForWorkerShutdown(long millis) throws InterruptedException;

    boolean isWorkerAlive();

    ShutdownReason getShutdownReason();
}
