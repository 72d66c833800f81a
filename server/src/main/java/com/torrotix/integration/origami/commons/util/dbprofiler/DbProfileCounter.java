package com.torrotix.integration.origami.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.clock.CurrentTimeMillisClock;

/**
 * Gathers counts and time spent in connections.
 * This class uses a ThreadLocal structure internally to separately count
 * database activity in each thread.
 */
@BridgeMethodsAdded
abstract class DbProfileCounter {
    
    /**
     * Whether a profiling session is running on the current thread.
     */
    private static final ThreadLocal<Boolean> profiling = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    
    /**
     * Each thread gets a NoOpDbProfileCounter until it starts a session, so callers never need a
     * null check.
     */
    private static final ThreadLocal<DbProfileCounter> profileCounter = new ThreadLocal<DbProfileCounter>() {
        @Override
        protected DbProfileCounter initialValue() {
            return new NoOpDbProfileCounter();
        }
    };
    
    /**
     * Starts a profiling session for the current thread.
     * It is an error to call this when a session is already running.
     */
    static void startProfiling() {
        // Sessions do not nest. A second start on the same thread throws and leaves the running
        // counter untouched.
        if (profiling.get()) {
            throw new IllegalStateException("Already profiling");
        }
        profiling.set(true);
        profileCounter.set(new RealDbProfileCounter(new CurrentTimeMillisClock()));
    }
    
    /**
     * Stops the profiling session that was previously started by {@link #startProfiling()}.
     * It is an error to call this when no session is running.
     */
    static DbProfile stopProfiling() {
        // Start and stop must run on the same thread, and a thread that never started gets this
        // exception.
        if (!profiling.get()) {
            throw new IllegalStateException("Not profiling");
        }
        profiling.set(false);
        DbProfileCounter counter = profileCounter.get();
        // Removing the counter makes later getCounter calls on this thread return a fresh no-op
        // counter, so activity after stop is not counted.
        profileCounter.remove();
        return counter.getProfile();
    }
    
    /**
     * Returns the profile counter for the current thread.
     * It is always safe to call this method (even when no profiling session is started).
     * <p>
     * If no profiling session is running, then a no-op implementation of DbProfileCounter
     * is returned instead, so the caller can make all calls directly to the counter
     * and know that no errors will occur.
     * 
     * @return A DbProfileCounter object.
     */
    /* package */
    static DbProfileCounter getCounter() {
        return profileCounter.get();
    }
    
    public abstract DbProfile getProfile();

    public abstract void startExecute();
    
    public abstract void endExecute();
    
    public abstract void startCommit();
    
    public abstract void endCommit();
    
    public abstract void startRollback();
    
    public abstract void endRollback();
}
