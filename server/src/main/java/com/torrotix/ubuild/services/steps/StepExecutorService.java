package com.torrotix.ubuild.services.steps;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.integration.origami.commons.util.concurrent.PoolExecutor;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Handles the execution of steps. Each step is executed in a separate thread.
 * It also provides some control over the step (e.g. abort).
 */
@Singleton
public class StepExecutorService {
    /**
     * Property names carry the full class name, e.g.
     * com.torrotix.ubuild.services.steps.StepExecutorService.maxThreads.
     */
    private static final String CONFIG_PROPERTY_PREFIX = StepExecutorService.class.getName();

    /** the minimum number of threads */
    public static final String MIN_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".minThreads";
    public static final int MIN_THREADS_DEFAULT = 1;

    /** the maximum number of threads */
    public static final String MAX_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".maxThreads";
    public static final int MAX_THREADS_DEFAULT = 1000;

    /** whether to pre-start threads */
    public static final String PRESTART_THREADS_PROPERTY = CONFIG_PROPERTY_PREFIX + ".prestartThreads";
    public static final boolean PRESTART_THREADS_DEFAULT = false;

    // instance variables
    static Logger log = Logger.getLogger(StepExecutorService.class);
    private final PoolExecutor threadPool;
    private final Map<Long,StepRunnable> jobTraceIdStepRunnableMap =
            Collections.synchronizedMap(new HashMap<Long,StepRunnable>());


    /**
     * Constructor
     */
    @Inject
    public StepExecutorService() {
        super();

        // System properties are read once, at construction. Integer.getInteger falls back to the
        // default when the property is absent or not a number. Boolean.getBoolean is true only for
        // "true" (any case), so absence gives false.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);

        // Daemon threads do not keep the JVM alive.
        NamedThreadFactory factory = new NamedThreadFactory(
                "StepExecutorService", NamedThreadFactory.ThreadMode.DAEMON);
        threadPool = new PoolExecutor(minThreads, maxThreads, 60L, TimeUnit.SECONDS, factory);

        if (prestartThreads) {
            threadPool.prestartAllCoreThreads();
        }
    }


    /**
     * Executes the given step config to create a step and execute it.
     * This occurs in another thread, so this method returns immediately.
     *
     * @param stepConfig
     * @param jobTrace
     */
    public void executeStepConfig(
            StepConfig stepConfig,
            String stepName,
            StepTrace stepTrace,
            Integer stepSeq,
            JobTrace jobTrace,
            Continuation continuation) {
        if (log.isDebugEnabled()) {
            log.debug("Scheduling step '" + stepName + "' of type '"
                    + stepConfig.getClass().getName() + "' for execution.");
        }

        // The config runnable decides whether the step runs. If it does, it calls executeStep from
        // its pool thread.
        StepConfigRunnable runnable = new StepConfigRunnable(this, stepConfig, stepName, stepTrace, stepSeq, jobTrace, continuation);
        threadPool.execute(runnable);
    }


    /**
     * Executes the given step. This occurs in another thread, so this method returns immediately.
     *
     * @param step
     * @param jobTrace
     */
    public void executeStep(Step step, String stepName, StepTrace stepTrace, JobTrace jobTrace, Continuation continuation) {
        if (log.isDebugEnabled()) {
            log.debug("Scheduling step '" + stepName + "' of type '"
                    + step.getClass().getName() + "' for execution.");
        }

        StepRunnable runnable = new StepRunnable(step, stepName, stepTrace, jobTrace, continuation);
        // One entry per job id: a later step of the same job replaces the earlier entry.
        // stepCompleted removes it when the step finishes.
        jobTraceIdStepRunnableMap.put(jobTrace.getId(), runnable);
        threadPool.execute(runnable);
    }


    /**
     * @param jobTraceId
     * @return the step that has been scheduled for the given job trace id
     */
    public StepRunnable getForJobTraceId(Long jobTraceId) {
        // Null when no step is registered for the job or it has already completed.
        return jobTraceIdStepRunnableMap.get(jobTraceId);
    }


    /**
     * Forgets the step scheduled for the given job trace once it has completed.
     * @param jobTraceId the id of the job trace the Step was running on
     */
    public void stepCompleted(Long jobTraceId) {
        jobTraceIdStepRunnableMap.remove(jobTraceId);
    }
}
