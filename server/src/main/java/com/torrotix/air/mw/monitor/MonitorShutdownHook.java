package com.torrotix.air.mw.monitor;

/**
 * Cleans up the Worker JVM when the Monitor JVM dies.
 *
 */
public class MonitorShutdownHook extends Thread {

    /** The monitor to shutdown when the Monitor JVM exits */
    private final Monitor monitor;

    
    /**
     * Sole Constructor.
     * 
     * @param monitor
     * The Monitor to shutdown when the Monitor JVM exits. May not be null.
     */
    public MonitorShutdownHook(Monitor monitor) {
        // check argument
        if (monitor == null) {
            throw new NullPointerException("monitor");
        }
        
        this.monitor = monitor;
    }

    
    /**
     * Shutdown the worker process.
     */
    @Override
    public void run() {
        try {
            // Only requests shutdown and starts the timer. It returns without waiting for the
            // worker to exit.
            this.monitor.shutdownWorker();
        }
        catch (IllegalStateException swallow) {
            // worker process was never started
        }
    }

    
    /**
     * Add this as a JVM shutdown hook.
     */
    public void install() {
        try {
            // Registering the same hook twice throws IllegalArgumentException, which is not caught
            // here.
            Runtime.getRuntime().addShutdownHook(this);
        }
        catch (IllegalStateException swallow) {
            // JVM is already shutting down
        }
    }

    
    /**
     * Remove this from the list of JVM shutdown hooks.
     */
    public void uninstall() {
        try {
            // Returns false without error if this hook was never installed.
            Runtime.getRuntime().removeShutdownHook(this);
        }
        catch (IllegalStateException swallow) {
            // JVM is already shutting down
        }
    }
}
