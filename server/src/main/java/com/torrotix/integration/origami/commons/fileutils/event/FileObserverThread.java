package com.torrotix.integration.origami.commons.fileutils.event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread wrapper for the {@link FileObserver FileObserver} class.  Provides functionality for 
 * customizable sleep interval between {@link FileObserver FileObserver} runs and functionality to 
 * shutdown this thread. 
 * <p>
 * The sleep interval should be a positive integer value measured in milliseconds.
 * 
 */
public class FileObserverThread extends Thread {

    /** default sleep interval if none is specified */
    public static final long DEFAULT_SLEEP_INTERVAL = 30000;
    /** minimum sleep interval if the specified sleep interval is less than this minimum */
    public static final long MINIMUM_SLEEP_INTERVAL = 1000;

    private FileObserver observer;
    private long sleepInterval;
    
    /**
     * Atomic so that a shutdown() from another thread is seen by the loop without locking.
     */
    private AtomicBoolean isShutdown;
    
    /** Convenience constructor.
     * 
     */
    public FileObserverThread(FileObserver observer) {
        this(observer, DEFAULT_SLEEP_INTERVAL);
    }
    
    /** Constructor.
     * 
     * @param observer the {@link FileObserver FileObserver} to observe; can not be null
     * @param sleepInterval the number of milliseconds to sleep between observer runs
     */
    public FileObserverThread(FileObserver observer, long sleepInterval) {
        isShutdown = new AtomicBoolean(false);
        
        this.observer = observer;
        setSleepInterval(sleepInterval);

        // Daemon, so a watching thread does not keep the JVM alive at exit.
        setDaemon(true);
    }
    
    /**
     * Get the number of milliseconds to sleep between observer runs.  Default value, if none 
     * was specified, is {@link #DEFAULT_SLEEP_INTERVAL DEFAULT_SLEEP_INTERVAL}.
     * @return the sleepInterval
     */
    public long getSleepInterval() {
        return sleepInterval;
    }

    /**
     * Set the number of milliseconds to sleep between observer runs.  Values below
     * {@link #MINIMUM_SLEEP_INTERVAL MINIMUM_SLEEP_INTERVAL} are raised to that minimum.
     * 
     * @param sleepInterval the sleepInterval to set.  Positive integer measured in milliseconds.
     */
    public void setSleepInterval(long sleepInterval) {
        if (sleepInterval < MINIMUM_SLEEP_INTERVAL) {
            // Clamps low values: 0, negative values and 500 all become 1000 ms.
            this.sleepInterval = MINIMUM_SLEEP_INTERVAL;
        } else {
            this.sleepInterval = sleepInterval;
        }
    }
    
    /**
     * Shutdown this thread.  When shutdown is true, the thread will stop observing the 
     * {@link FileObserver FileObserver}, if it is currently running, and will shutdown when the 
     * current {@link FileObserver FileObserver} run is completed.
     */
    public void shutdown() {
        isShutdown.set(true);
    }

    /**
     * Get whether or not this thread is shutdown.
     * 
     * @return true if this thread has been shutdown
     */
    public boolean isShutdown() {
        return isShutdown.get();
    }

    /**
     * Start and run this thread.  This method should not be called directly, the thread should
     * be started through {@link #start() start()}.
     */
    @Override
    public void run() {
        // Shutdown is only checked between runs, so stopping can take up to one observer run plus
        // one sleep interval. An interrupt only cuts the sleep short and does not stop the loop.
        while (!isShutdown()) {
            // A runtime exception thrown here by the observer or a listener is not caught and ends
            // this thread.
            observer.run();
            
            try {
                // sleep for a time until the next check
                sleep(sleepInterval);
            } catch (InterruptedException ie) {
                // nothing to do
            }
        }
    }

}
