package com.torrotix.ubuild.services.steps;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.logging.ThreadNamingRunnable;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.step.Step;

import org.apache.log4j.Logger;

/**
 * Runs the step configuration in a separate thread, checking the step pre-condition (if any).
 * If the step pre-condition evaluates to true (or if there is none), then the step will execute.
 */
public class StepConfigRunnable extends ThreadNamingRunnable {
    private static final Logger log = Logger.getLogger(StepConfigRunnable.class);

    // instance variables
    private final StepExecutorService stepExecutorService;
    private final StepConfig stepConfig;
    private final String stepName;
    private final StepTrace stepTrace;
    private final Integer stepSeq;
    private final JobTrace jobTrace;
    private final Continuation continuation;


    /**
     * Builds the thread name from the job, step name and step sequence.
     */
    private static String getThreadName(
            JobTrace jobTrace,
            String stepName,
            StepTrace stepTrace) {
        // Example name: "Job: nightly [42], Step: compile [3]". The bracketed sequence appears
        // only when a step trace exists.
        StringBuilder sb = new StringBuilder("Job: ");
        sb.append(jobTrace.getName()).append(" [").append(jobTrace.getId()).append("], ");
        sb.append("Step: ").append(stepName);
        if (stepTrace != null) {
            sb.append(" [").append(stepTrace.getSeq()).append("]");
        }

        return sb.toString();
    }


    /**
     * Constructor
     */
    public StepConfigRunnable(
            StepExecutorService stepExecutorService,
            StepConfig stepConfig,
            String stepName,
            StepTrace stepTrace,
            Integer stepSeq,
            JobTrace jobTrace,
            Continuation continuation) {
        super(getThreadName(jobTrace, stepName, stepTrace));

        this.stepExecutorService = stepExecutorService;
        this.stepConfig = stepConfig;
        this.stepName = stepName;
        this.stepTrace = stepTrace;
        this.stepSeq = stepSeq;
        this.jobTrace = jobTrace;
        this.continuation = continuation;
    }


    /**
     * (non-Javadoc)
     * @see com.torrotix.ubuild.logging.ThreadNamingRunnable#runWithNamedThread()
     */
    @Override
    public void runWithNamedThread() {
        UnitOfWork uow = null;
        LoggingContext loggingContext = null;
        LookupContext lookupContext = null;
        // Set only when this runnable itself must resume the workflow: the step was skipped or
        // failed before being handed off. After executeStep, the continuation belongs to
        // StepRunnable, which sends it on completion.
        boolean sendContinuation = false;
        boolean stepHandedOff = false;

        try {
            uow = UnitOfWork.createSystemUnitOfWork();

            loggingContext = LoggingContext.open(jobTrace);

            lookupContext = new LookupContext(jobTrace);
            // Bound before shouldStepRun so the pre-condition script can look up the job, step
            // sequence, trace and config.
            LookupContext.bind(lookupContext);
            lookupContext.setStepSeq(stepSeq);
            lookupContext.setStepTrace(stepTrace);
            lookupContext.setStepConfig(stepConfig);

            if (shouldStepRun()) {
                Step step = stepConfig.buildStep();
                step.setAgent(jobTrace.getAgent());

                stepExecutorService.executeStep(
                        step,
                        stepName,
                        stepTrace,
                        jobTrace,
                        continuation);
                stepHandedOff = true;
            }
            else {
                sendContinuation = true;
            }

            // Reached only without an exception. A failed commit falls into the catch, which
            // resumes the workflow only if the step was not handed off.
            uow.commit();
        }
        catch (StepPreConditionException e) {
            log.error("Error evaluating step pre-condition for step '" + stepName
                    + "' on job " + jobTrace.getId(), e);
            sendContinuation = true;
        }
        catch (Exception e) {
            log.error("Error executing step '" + stepName
                    + "' on job " + jobTrace.getId(), e);
            sendContinuation = !stepHandedOff;
        }
        finally {
            // Contexts are released from the pooled thread before the workflow continues.
            // LookupContext is always unbound because the thread is reused.
            if (uow != null) {
                uow.close();
            }
            if (loggingContext != null) {
                loggingContext.close();
            }
            LookupContext.unbind();
            if (sendContinuation) {
                sendContinuation();
            }
        }
    }


    /**
     * @return true if the step should run (either there is no pre-condition or the pre-condition is met)
     * @throws StepPreConditionException if there is an error evaluating the step pre-condition
     * @throws PersistenceException if there is an error with the database
     */
    protected boolean shouldStepRun() throws StepPreConditionException, PersistenceException {
        boolean executeStep = true;

        // No trace means a fresh run, so the pre-condition decides. An existing trace means a
        // restart: the pre-condition is skipped, and the step runs unless its trace is already
        // done.
        if (stepTrace == null) {
            executeStep = isStepPreConditionMet();
        }
        else {
            if (stepTrace.getStatus().isDone()) {
                executeStep = false;
            }
        }

        return executeStep;
    }


    /**
     * Evaluate the step pre-condition script.
     *
     * @return true if the step pre-condition is met
     * @throws StepPreConditionException if there is an error evaluating the step pre-condition
     */
    protected boolean isStepPreConditionMet() throws StepPreConditionException, PersistenceException {
        boolean preConditionMet = true;

        StepPreConditionScript script = stepConfig.getPreConditionScript();
        // Without a script the step always runs.
        if (script == null) {
            log.debug("No step pre-condition script to run for '" + stepName + "'.");
        }
        else {
            preConditionMet = script.evaluate();
            String notMet = preConditionMet ? "" : "NOT";
            log.debug("Step pre-condition " + notMet + " met for step '" + stepName + "' "
                    + "on job " + jobTrace.getId());
        }

        return preConditionMet;
    }


    /**
     * Send a workflow continuation.
     */
    protected void sendContinuation() {
        // The workflow runtime is looked up from the registry on every call.
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        workflowRuntime.continueWorkflow(continuation);
    }
}
