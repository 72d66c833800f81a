package com.torrotix.air.mw.worker;

/**
 * The worker's side of the link to its monitor: hooks run on shutdown, and the requests that end
 * the worker with a reason the monitor acts on.
 */
public interface MonitorPort {

    void addShutdownHook(ShutdownHook hook);

    void removeShutdownHook(ShutdownHook hook);

    void shutdown();

    void upgrade();

    void restart();
}
