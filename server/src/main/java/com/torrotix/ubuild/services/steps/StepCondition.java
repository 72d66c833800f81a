package com.torrotix.ubuild.services.steps;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;

/**
 * Codes 0 to 4 select when a step runs, relative to the outcomes of earlier steps.
 */
public interface StepCondition {

    public static final int NEVER_CONDITION = 0;

    public static final int ALL_STEPS_PASSED_CONDITION = 1;

    public static final int PREVIOUS_STEP_PASSED_CONDITION = 2;

    public static final int ANY_STEP_FAILED_CONDITION = 3;

    public static final int ALWAYS_CONDITION = 4;


    /**
     * Evaluate a condition on the given job.
     */
    public boolean shouldExecuteStep(JobTrace job);


    /**
     * Get the descriptive string for this condition.
     */
    public String getDescription();
}
