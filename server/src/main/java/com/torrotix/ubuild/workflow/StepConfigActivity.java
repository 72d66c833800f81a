/*
 * Runs one StepConfig as a workflow activity, unless the workflow context is skipping steps, in
 * which case it closes at once. Otherwise execute reads the step sequence and looks up any step
 * trace already recorded at that index. It also creates a stepEnded continuation, all within a
 * system unit of work. Once that unit of work is committed, a StepConfigExecutionRunnable is
 * queued and the activity stays EXECUTING until stepEnded closes it.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

/**
 * An Activity representing the execution of one Step.
 */
public class StepConfigActivity extends AbstractWorkflowActivity {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(StepConfigActivity.class);

    private final StepConfig stepConfig;
    
    public StepConfigActivity(
            String name, 
            UBuildWorkflowExecutionContextFactory contextFactory,
            StepConfig stepConfig) {
        super(name, contextFactory);
        this.stepConfig = stepConfig;
    }
    
    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = null;
        
        // A skipped step touches neither the job trace nor the unit of work, and queues nothing.
        if (workflowContext.isSkippingSteps()) {
            log.trace("Skipping StepActivity: " + getName());
            status = ExecutionStatus.CLOSED;
        }
        else {
            final Integer stepSeq = workflowContext.getStepSequence();
            log.trace("Executing StepActivity: " + getName());
            
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            StepConfig s;
            JobTrace jobTrace;
            StepTrace stepTrace;
            Continuation continuation;
    
            try {
                s = getStepConfig();
        
                // Get the current job trace
                jobTrace = workflowContext.getJobTrace();
                
                // A null result means no trace exists yet at this sequence. It is passed on
                // unchanged to the runnable.
                stepTrace = jobTrace.getStepTraceByIndex(stepSeq);
                if (stepTrace != null) {
                    log.trace("Executing StepActivity: " + getName() + " using existing trace " + stepTrace);
                }
                
                // Create a continuation for the result of the step execution
                continuation = workflowContext.createContinuation("stepEnded");
            }
            finally {
                // This runs whether or not the lookups succeed. There is no catch, so any
                // exception from the try block escapes execute after the commit.
                uow.commitAndClose();
            }
                
            // This line is reached only when the try block completed, so every value it uses was
            // assigned.
            StepConfigExecutionRunnable runnable =
                    new StepConfigExecutionRunnable(getName(), s, stepTrace, stepSeq, jobTrace, continuation);
            
            workflowContext.getExecutionContext().queuePostCommitWork(runnable);
            
            status = ExecutionStatus.EXECUTING;
        }
        
        return status;
    }
    
    public ExecutionStatus stepEnded(ExecutionContext executionContext) {
        return ExecutionStatus.CLOSED;
    }

    protected StepConfig getStepConfig() {
        return stepConfig;
    }
}
