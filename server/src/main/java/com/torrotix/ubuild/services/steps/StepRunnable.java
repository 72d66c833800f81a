package com.torrotix.ubuild.services.steps;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.logging.ThreadNamingRunnable;
import com.torrotix.ubuild.persistence.Transaction;
import com.torrotix.ubuild.persistence.TransactionManager;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.jobs.JobAbortedRuntimeException;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Executes a step in another thread.
 */
public class StepRunnable extends ThreadNamingRunnable implements StepExecutionCallback {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(StepRunnable.class);
    /**
     * Attempts allowed for the transaction that records the step's end status.
     */
    private final static int MAX_TRANSACTION_ATTEMPTS = 4;

    // instance variables
    private final Step step;
    private final String stepName;
    private final Continuation continuation;
    private final boolean restart;
    /**
     * Entities are held as handles and dereferenced inside whichever unit of work is current when
     * they are used.
     */
    private Handle jobTraceHandle;
    private Handle stepTraceHandle;


    /**
     * Builds the thread name from the job, step name and step sequence.
     */
    private static String getThreadName(
            JobTrace jobTrace,
            String stepName,
            StepTrace stepTrace) {
        StringBuilder sb = new StringBuilder("Job: ");
        sb.append(jobTrace.getName()).append(" [").append(jobTrace.getId()).append("], ");
        sb.append("Step: ").append(stepName);
        if (stepTrace != null) {
            sb.append(" [").append(stepTrace.getSeq()).append("]");
        }

        return sb.toString();
    }



    /**
     * These flags are written by abort and timeout calls and read by the thread running the step.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);
    private AtomicBoolean timedOut = new AtomicBoolean(false);
    private AtomicBoolean markJobWarnOnSuccess = new AtomicBoolean(false);
    private AtomicBoolean stepExecutionComplete = new AtomicBoolean(false);


    /**
     * Constructor
     */
    public StepRunnable(Step step, String stepName, StepTrace stepTrace, JobTrace jobTrace, Continuation continuation) {
        super(getThreadName(jobTrace, stepName, stepTrace));

        this.step = step;
        this.stepName = stepName;
        this.stepTraceHandle = Handle.valueOf(stepTrace);
        this.jobTraceHandle = Handle.valueOf(jobTrace);
        this.continuation = continuation;
        // A trace passed in means the step is being restarted rather than created.
        this.restart = stepTrace != null;
    }


    /**
     * Main
     * (non-Javadoc)
     * @see com.torrotix.ubuild.logging.ThreadNamingRunnable#runWithNamedThread()
     */
    @Override
    public void runWithNamedThread() {
        try {

            // The unit of work is bound to the thread. The outer finally closes whatever is
            // current, even on failure.
            UnitOfWork.createSystemUnitOfWork();
            UnitOfWork uow = UnitOfWork.getCurrent();

            JobTrace jobTrace = (JobTrace) jobTraceHandle.dereference();
            LoggingContext loggingContext = LoggingContext.open(jobTrace);

            LookupContext lookupContext = new LookupContext(jobTrace);
            LookupContext.bind(lookupContext);

            try {
                LoggingContext logContext = null;
                StepTrace stepTrace = null;
                try {
                    step.setAgent(jobTrace.getAgent());

                    if (stepTraceHandle != null) {
                        stepTrace = (StepTrace) stepTraceHandle.dereference();
                    }
                    else {
                        // The job is locked and reloaded before a trace is added to it. An abort
                        // can surface here, before any trace exists.
                        jobTrace = uow.lockAndReload(jobTrace);

                        stepTrace = jobTrace.createStepTrace(step, stepName);
                        stepTrace.store();
                        stepTraceHandle = Handle.valueOf(stepTrace);
                    }

                    lookupContext.setStepSeq(step.getStepSeq());
                    lookupContext.setStepTrace(stepTrace);

                    // A restart keeps its original start date. The end date is cleared because the
                    // step is running again.
                    if (stepTrace.getStartDate() == null) {
                        stepTrace.setStartDate(new Date());
                    }
                    stepTrace.setEndDate(null);

                    stepTrace.setStatus(JobStatusEnum.RUNNING);
                    // RUNNING is committed before execution so it is visible while the step runs.
                    uow.commit();

                    logContext = LoggingContext.open(stepTrace);

                    log.debug("Executing step #" + stepTrace.getSeq() + " - "
                      + stepName + " on job " + jobTrace.getId());

                    // An abort requested before execution completes the trace and throws, so
                    // step.execute is never reached.
                    throwAbortedExceptionIfNeeded(stepTrace);

                    step.setStepTrace(stepTrace);

                    EventService.getInstance().sendEvent(
                            new StepTraceStartDateChangeEvent(stepTrace, this, step));
                    step.execute(this);
                }
                catch (Throwable t) {
                    // completeStep sends the continuation unless the step already completed. The
                    // throwable is then rethrown and wrapped in RuntimeException by the outer catch.
                    boolean alreadyComplete = stepExecutionComplete.getAndSet(true);

                    log.error(t.getMessage(), t);

                    // If a job is aborted in the lockAndReload the StepTrace is not found since it hasn't been created yet
                    if (stepTrace != null && !alreadyComplete) {
                        completeStep(stepTrace, isAborted() ? JobStatusEnum.ABORTED : JobStatusEnum.FAILED);
                    }

                    throw new Exception(t.getMessage(), t);
                }
                finally {
                    if (logContext != null) {
                        logContext.close();
                    }
                }
            }
            finally {
                loggingContext.close();
                LookupContext.unbind();
            }

            // Reached only when the step started without error.
            UnitOfWork.getCurrent().commit();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (UnitOfWork.hasCurrent()) {
                UnitOfWork.getCurrent().close();
            }
        }
    }


    /**
     * @return whether the step should be restarted
     */
    public boolean isRestart() {
        return restart;
    }


    /**
     * @return whether the step has been aborted
     */
    public boolean isAborted() {
        return aborted.get();
    }


    /**
     * @return whether the step has timed out
     */
    public boolean isTimedOut() {
        return timedOut.get();
    }


    /**
     * Aborts the running step.
     */
    public synchronized void abort() {
        aborted.set(true);
        // The flag is set before step.abort so any completion triggered by the abort sees the step
        // as aborted.
        step.abort();
    }


    /**
     * Times out the step.
     * @param step the step to timeout
     */
    public synchronized void timeoutStep(Step step) {
        // Ignored unless the given step equals this runnable's step. Example: a 1,800,000 ms
        // timeout logs 30 minutes; integer division shows 90,000 ms as 1.
        if (step != null && step.equals(this.step)) {
            log.error("Timing out step \"" + stepName + "\" after "
                + step.getTimeout() / 60 / 1000 + " minute(s)!");
            // Set before abort so determineStepEndStatus, which checks timedOut first, logs the
            // timeout.
            this.timedOut.set(true);
            abort();
        }
    }




    /**
     * @param markJobWarnOnSuccess the markJobWarnOnSuccess to set
     */
    public void setMarkJobWarnOnSuccess(boolean markJobWarnOnSuccess) {
        this.markJobWarnOnSuccess.set(markJobWarnOnSuccess);
    }


    /**
     * @return the markJobWarnOnSuccess
     */
    public boolean isMarkJobWarnOnSuccess() {
        return markJobWarnOnSuccess.get();
    }


    /* (non-Javadoc)
     * @see com.torrotix.ubuild.step.StepExecutionCallback#executionComplete(com.torrotix.ubuild.services.jobs.JobStatusEnum)
     */
    @Override
    public void executionComplete(final JobStatusEnum status) {
        // Completion runs in a retried transaction and failures are only logged. The finally
        // always drops the job's entry from the executor.
        stepExecutionComplete.set(true);

        try {
            new TransactionManager().doTransaction(MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                @Override
                public void run() throws PersistenceException {
                    StepTrace stepTrace = (StepTrace) stepTraceHandle.dereference();

                    JobStatusEnum stepEndStatus = determineStepEndStatus(status);
                    completeStep(stepTrace, stepEndStatus);
                }
            });
        }
        catch (Exception e) {
            log.error("Error completing execution of step '" + stepName
                    + "' on job id " +  jobTraceHandle.getId(), e);
        }
        finally {
            StepExecutorService executor = ServiceRegistry.getInstance().getInstance(StepExecutorService.class);
            executor.stepCompleted(jobTraceHandle.getId());
        }
    }


    /**
     * Checks to see if the current step is aborted, completes the step with either FAILED or
     * ABORTED, and throws a JobAbortedRuntimeException.
     * @param stepTrace
     * @throws JobAbortedRuntimeException if the step is aborted
     */
    protected void throwAbortedExceptionIfNeeded(StepTrace stepTrace) throws JobAbortedRuntimeException {
        // aborted is checked first. Because timeoutStep also aborts, a timed-out step normally
        // takes this branch and ends ABORTED.
        if (isAborted()) {
            if (stepTrace != null) {
                log.info("Aborting step trace " + stepTrace.getName());
                // Complete and save the step
                stepTrace.complete(new Date(), JobStatusEnum.ABORTED);

                try {
                    UnitOfWork.getCurrent().commit();
                }
                catch (Exception e) {
                    log.error("Unable to save current step with " + JobStatusEnum.ABORTED.getName() + " status");
                }
            }

            // With a null trace nothing is stored and the method only throws. completeStep relies
            // on this after saving the status itself.
            throw new JobAbortedRuntimeException("Step has been aborted.");
        }
        else if (isTimedOut()) {
            if (stepTrace != null) {
                // Allow us to be able to tell which step timed out
                logStepTimeout();

                // complete and save the step as FAILED
                stepTrace.complete(new Date(), JobStatusEnum.FAILED);
                try {
                    UnitOfWork.getCurrent().commit();
                }
                catch (Exception e) {
                    log.error("Unable to save current step with " + JobStatusEnum.FAILED.getName() + " status");
                }
            }

            throw new JobAbortedRuntimeException("Step has timed out.");
        }
    }


    /**
     * Complete the step and send the workflow continuation.
     *
     * @param stepTrace
     * @param stepEndStatus
     * @throws PersistenceException
     */
    protected void completeStep(StepTrace stepTrace, JobStatusEnum stepEndStatus) throws PersistenceException {
        // The status and end date are committed and the end event sent before any abort exception
        // is raised. The finally resumes the workflow exactly once per call, even when the commit
        // or event fails.
        try {
            stepTrace.setStatus(stepEndStatus);
            stepTrace.setEndDate(new Date());

            UnitOfWork.getCurrent().commit();

            // Send the step end change date event
            EventService.getInstance().sendEvent(
                    new StepTraceEndDateChangeEvent(stepTrace));

            // Now that the step really ended, throw the aborted exception if needed
            throwAbortedExceptionIfNeeded(null);
        }
        finally {
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.continueWorkflow(continuation);
        }
    }


    /**
     * @param currentStatus the current status
     * @return the end status of this Step
     */
    protected JobStatusEnum determineStepEndStatus(JobStatusEnum currentStatus) {
        // Timed out or aborted gives ABORTED. Null or RUNNING gives SUCCESS, or SUCCESS_WARN when
        // flagged. Any other status is kept, e.g. FAILED stays FAILED. The warn flag is reset on
        // every call.
        JobStatusEnum stepEndStatus;

        // If this step has been aborted or timed out
        // then our jobTrace status should be ABORTED
        if (isTimedOut()) {
            logStepTimeout();
            stepEndStatus = JobStatusEnum.ABORTED;
        }
        else if (isAborted()) {
            stepEndStatus = JobStatusEnum.ABORTED;
        }
        else if (currentStatus == null || currentStatus.equals(JobStatusEnum.RUNNING)) {
            if (isMarkJobWarnOnSuccess()) {
                stepEndStatus = JobStatusEnum.SUCCESS_WARN;
            }
            else {
                stepEndStatus = JobStatusEnum.SUCCESS;
            }
        }
        else {
            stepEndStatus = currentStatus;
        }

        // We've reached a terminal status, reset this for future steps.
        setMarkJobWarnOnSuccess(false);

        return stepEndStatus;
    }


    /**
     * Log a step timeout error.
     */
    protected void logStepTimeout() {
        log.error("Step '" + stepName + "' timed out because it exceeded "
                + step.getTimeout() / 60 / 1000 + " minute(s)");
    }
}
