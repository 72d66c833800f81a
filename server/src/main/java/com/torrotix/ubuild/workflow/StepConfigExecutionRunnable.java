/*
 * Holds what is needed to start one StepConfig, and when run, hands it to the StepExecutorService
 * found in the ServiceRegistry. The continuation is passed along so the service can resume the
 * workflow. If the lookup or the hand-off throws, the error is logged. The continuation is then
 * run through a ContinuationRunnable on the current thread.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.services.steps.StepExecutorService;

import org.apache.log4j.Logger;

/**
 * Executes a step in a job.
 */
class StepConfigExecutionRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(StepConfigExecutionRunnable.class);

    final String stepName;
    final StepConfig stepConfig;
    /**
     * May be null when the job trace had no trace at stepSeq. It is forwarded as is.
     */
    final StepTrace stepTrace;
    /**
     * The sequence read from the workflow context, forwarded alongside stepTrace.
     */
    final Integer stepSeq;
    final JobTrace jobTrace;
    final Continuation continuation;

    StepConfigExecutionRunnable(
            String stepName, 
            StepConfig stepConfig,
            StepTrace stepTrace,
            Integer stepSeq,
            JobTrace jobTrace, 
            Continuation continuation) {
        this.stepName = stepName;
        this.stepConfig = stepConfig;
        this.stepTrace = stepTrace;
        this.stepSeq = stepSeq;
        this.jobTrace = jobTrace;
        this.continuation = continuation;
    }
    
    public void run() {
        try {
            StepExecutorService stepExecutorService =
                    ServiceRegistry.getInstance()
                    .getInstance(StepExecutorService.class);
            stepExecutorService.executeStepConfig(stepConfig, stepName, stepTrace, stepSeq, jobTrace, continuation);
        }
        catch (Exception e) {
            log.error("Error starting step execution", e);
            // The step was never handed off, so the continuation is resumed here to end the step.
            new ContinuationRunnable(continuation).run();
        }
    }
}
