/*
 * Event raised when a step trace gets its start date; along with the trace it carries the step and
 * the runnable executing it, which the timeout service needs in order to schedule and later abort
 * that step.
 */
package com.torrotix.ubuild.services.steps;

import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.step.Step;

public class StepTraceStartDateChangeEvent extends StepTraceEvent {
    private static final long serialVersionUID = 1L;
    
    private final StepRunnable stepRunnable;
    private final Step step;

    public StepTraceStartDateChangeEvent(StepTrace stepTrace, StepRunnable stepRunnable,
            Step step) {
        super(stepTrace);
        this.stepRunnable = stepRunnable;
        this.step = step;
    }

    public StepRunnable getStepRunnable() {
        return stepRunnable;
    }

    public Step getStep() {
        return step;
    }
}
