package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

/**
 * Runs three phases in order over one shared state: init, collect (decides what to clean) and
 * clean (acts on those decisions).
 */
public class CleanupBuildLivesStep
extends Step {
    static Logger log = Logger.getLogger(CleanupBuildLivesStep.class);

    private static final long serialVersionUID = 1L;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms per hour; times 24 gives 86,400,000 ms per day.
     */
    final static long MILLIS_PER_HOUR = 60L * 60 * 1000;
    final static long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

    private final CleanupConfig cleanupConfig;
    private final Handle profileHandle;
    /**
     * A fresh state is built on each execute, starting aborted if the step already is; abort0 only
     * sets its aborted flag, which the phases check between build lives.
     */
    private volatile CleanupBuildLivesStepSharedState state;

    public CleanupBuildLivesStep(CleanupConfig cleanupConfig, BuildProfile profile) {
        this.cleanupConfig = cleanupConfig;
        this.profileHandle = Handle.valueOf(profile);
    }

    @Override
    public void execute(StepExecutionCallback callback)
    throws StepExecutionException {
        try {
            // One timestamp taken up front so every age in this run is measured against the same
            // moment.
            final long nowMillis = System.currentTimeMillis();
            BuildProfile profile = (BuildProfile) profileHandle.dereference();

            state = new CleanupBuildLivesStepSharedState(cleanupConfig, profile, nowMillis);
            // An abort that came before this state existed carries over to it.
            state.aborted = isAborted();
            CleanupBuildLivesStepInit init = new CleanupBuildLivesStepInit(state);
            CleanupBuildLivesStepCollect collect = new CleanupBuildLivesStepCollect(state);
            CleanupBuildLivesStepClean clean = new CleanupBuildLivesStepClean(state);
            // Order matters: collect fills the lists in the state that clean then consumes.
            init.run();
            collect.run();
            clean.run();

            // call back to say you are done.
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (RuntimeException e) {
            // Runtime failures, including persistence errors that collect wraps, surface as a step
            // failure.
            throw new StepExecutionException(e);
        }
    }

    /**
     * This method is called when the step is aborted and sets the flag that
     * the cleanup phases check.
     */
    @Override
    protected void abort0() {
        // No state exists until execute runs; execute then takes the abort from isAborted().
        CleanupBuildLivesStepSharedState current = state;
        if (current != null) {
            current.aborted = true;
        }
    }
}
