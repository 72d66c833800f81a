/*
 * Holds what is needed to start one Step, and when run, passes it to the StepExecutorService from
 * the ServiceRegistry together with the continuation. A failure in the lookup or the call is
 * logged, and the continuation is then run on the current thread through a ContinuationRunnable.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.services.steps.StepExecutorService;
import com.torrotix.ubuild.step.Step;

import org.apache.log4j.Logger;

class StepExecutionRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(StepExecutionRunnable.class);

    final String stepName;
    final Step step;
    /**
     * Always null when built by StepActivity, and passed to executeStep unchanged.
     */
    final StepTrace stepTrace;
    final JobTrace jobTrace;
    final Continuation continuation;

    StepExecutionRunnable(
            String stepName, 
            Step step,
            StepTrace stepTrace,
            JobTrace jobTrace, 
            Continuation continuation) {
        this.stepName = stepName;
        this.step = step;
        this.stepTrace = stepTrace;
        this.jobTrace = jobTrace;
        this.continuation = continuation;
    }
    
    public void run() {
        try {
            StepExecutorService stepExecutorService =
                    ServiceRegistry.getInstance()
                    .getInstance(StepExecutorService.class);
            stepExecutorService.executeStep(step, stepName, stepTrace, jobTrace, continuation);
        }
        catch (Exception e) {
            log.error("Error starting step execution", e);
            // The step was never handed off, so the continuation is resumed here to end the step.
            new ContinuationRunnable(continuation).run();
        }
    }
}
