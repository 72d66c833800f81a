package com.torrotix.ubuild.services.executor;

import com.google.inject.Inject;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.integration.origami.commons.util.concurrent.PoolExecutor;

import java.util.concurrent.TimeUnit;

/**
 * Executes runnables in the background.
 *
 */
public class RunnableExecutionService {
    /**
     * Settings are JVM system properties named after this class, such as "<class
     * name>.minThreads".
     */
    private static final String CONFIG_PROPERTY_PREFIX = RunnableExecutionService.class.getName();
    
    public static final String MIN_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".minThreads";
    public static final int MIN_THREADS_DEFAULT = 1;

    public static final String MAX_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".maxThreads";
    public static final int MAX_THREADS_DEFAULT = 1000;

    public static final String PRESTART_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".prestartThreads";
    public static final boolean PRESTART_THREADS_DEFAULT = false;
    
    
    /**
     * This is an eagerly created default; Guice static injection, when requested, can replace it.
     */
    @Inject
    private static RunnableExecutionService instance = new RunnableExecutionService();
    
    public static RunnableExecutionService getInstance() {
    	return instance;
    }

    /** May only be accessed if the synchronization lock is held. */
    protected PoolExecutor poolExecutor;
    
    /**
     * Starts the service.
     */
    public synchronized void start() {
        // Integer.getInteger falls back to the default when the property is absent or not a valid
        // integer.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        // Boolean.getBoolean is true only for "true" in any case; an absent property gives false,
        // the same as PRESTART_THREADS_DEFAULT.
        boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);
    
        // thread factory needs to produce daemon threads, otherwise the jvm won't terminate
        NamedThreadFactory factory = new NamedThreadFactory(
                "RunnableExecutionService", NamedThreadFactory.ThreadMode.DAEMON);
        
        poolExecutor = new PoolExecutor(minThreads, maxThreads,
                60, TimeUnit.SECONDS, factory);
        
        if (prestartThreads) {
            poolExecutor.prestartAllCoreThreads();
        }
    }
    
    /**
     * Stops the service.
     */
    public synchronized void stop() {
        // Clearing the field makes later run calls throw IllegalStateException until start runs
        // again. A repeated stop does nothing.
        if (poolExecutor != null) { 
            poolExecutor.shutdownNow();
            poolExecutor = null;
        }
    }
    
    /**
     * Schedules the runnable immediately for execution.
     *
     * @param runnable The runnable for execution.
     */
    public void run(Runnable runnable) {
        PoolExecutor poolExecutor = getPoolExecutorForUse();
        poolExecutor.execute(runnable);
    }
    
    /**
     * Schedules the runnable immediately for execution.
     *
     * @param runnable The runnable for execution.
     * @param threadName The name of the thread while the runnable is 
     * executing, may be null.
     */
    public void run(Runnable runnable, String threadName) {
        PoolExecutor poolExecutor = getPoolExecutorForUse();
        
        // The wrapper carries the thread name for the runnable's execution; the javadoc allows
        // null here.
        ThreadNamingRunnableWrapper wrapper = new ThreadNamingRunnableWrapper(runnable, threadName);
        poolExecutor.execute(wrapper);
    }
    
    private PoolExecutor getPoolExecutorForUse() {
        PoolExecutor poolExecutor;
        // Only the read of the guarded field holds the lock. Submitting happens outside it, so run
        // never waits on start or stop.
        synchronized (this) {
            poolExecutor = this.poolExecutor;
        }
        if (poolExecutor == null) {
            throw new IllegalStateException("RunnableExecutionService not started.");
        }
        
        return poolExecutor;
    }
}
