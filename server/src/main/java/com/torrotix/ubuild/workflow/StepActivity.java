/*
 * Runs one Step as a workflow activity without waiting for it to finish. execute collects the job
 * trace and creates a continuation named stepEnded. It then queues a StepExecutionRunnable on the
 * execution context and reports the activity as EXECUTING. The name stepEnded matches the method
 * below, which closes the activity. If preparing the hand-off fails, the activity closes at once.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.step.Step;

import org.apache.log4j.Logger;

/**
 * An Activity representing the execution of one Step.
 */
public class StepActivity extends AbstractWorkflowActivity {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(StepActivity.class);

    private final Step step;
    
    public StepActivity(
            String name, 
            UBuildWorkflowExecutionContextFactory contextFactory,
            Step step) {
        super(name, contextFactory);
        this.step = step;
    }
    
    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = null;
        
        UnitOfWork uow = null;
        LoggingContext loggingContext = null;
        
        try {
            loggingContext = workflowContext.createJobLoggingContext();
            uow = UnitOfWork.createSystemUnitOfWork();
    
            final Step s = getStep();
    
            // Get the current job trace
            JobTrace jobTrace = workflowContext.getJobTrace();
            
            // Create a continuation for the result of the step execution
            Continuation continuation = workflowContext.createContinuation("stepEnded");
            
            // Close the unit of work before sending the work to the step executor
            uow.close();
            // Cleared so the finally block does not close this unit of work a second time. If any
            // earlier step throws, the finally block closes it instead.
            uow = null;
            
            // The step trace argument is always null here, so the executor service never receives
            // an existing trace from this activity.
            StepExecutionRunnable runnable =
                    new StepExecutionRunnable(getName(), s, null, jobTrace, continuation);
            
            // The runnable is queued instead of run here, so execute returns without waiting for
            // the step.
            workflowContext.getExecutionContext().queuePostCommitWork(runnable);
            
            status = ExecutionStatus.EXECUTING;
        }
        catch (Exception e) {
            // Any exception is logged and turned into a CLOSED status instead of being thrown to
            // the caller of execute.
            log.error("Error during " + getName(), e);
            status = ExecutionStatus.CLOSED;
        }
        finally {
            // Each resource is closed only if it was created, because either creation call may
            // have thrown first.
            if (loggingContext != null) {
                loggingContext.close();
            }
            
            if (uow != null) {
                uow.close();
            }
        }
        
        return status;
    }
    
    /**
     * Its name matches the continuation created in execute. It returns CLOSED whatever context is
     * passed in.
     */
    public ExecutionStatus stepEnded(ExecutionContext executionContext) {
        return ExecutionStatus.CLOSED;
    }

    protected Step getStep() {
        return step;
    }
}
