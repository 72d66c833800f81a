package com.torrotix.commons.util.logging;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import org.apache.log4j.NDC;

/**
 * Maintains the thread-local contextual logging environment.
 */
public class LoggingContext {
    /*-------------------------------------------------------------------------
     * Constants
     *-----------------------------------------------------------------------*/
    private static final int WORKFLOW_CASE_DEPTH = 1;
    /**
     * A stamp sits at this NDC level. Job and workflow stamps become the first element and a step
     * stamp the second, e.g. "jobdir 3".
     */
    private static final int JOB_TRACE_DEPTH = 1;
    private static final int STEP_TRACE_DEPTH = 2;
    // This constant isn't actually used.
    private static final int COMMAND_TRACE_DEPTH = 3;

    /*-------------------------------------------------------------------------
     * Instance Properties
     *-----------------------------------------------------------------------*/
    private final String priorNdc;
    /**
     * Full NDC string after this stamp is pushed. It is the key of the appender this context opens
     * and closes.
     */
    private final String ndc;

    /*-------------------------------------------------------------------------
     * Application Logic
     *-----------------------------------------------------------------------*/
    /**
     * Create a logging context for the specified JobTrace.
     *
     * @param jobTrace
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext open(JobTrace jobTrace) {
        return openForJobTrace(jobTrace.getId());
    }

    /**
     * Create a logging context for the specified JobTrace.
     *
     * @param jobTraceId
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext openForJobTrace(Long jobTraceId) {
        final String jobStamp = LogNamingHelper.getInstance().getJobTraceDir(jobTraceId);
        return new LoggingContext(jobStamp, JOB_TRACE_DEPTH);
    }

    /**
     * Create a logging context for the specified WorkflowCase.
     *
     * @param workflow
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext open(WorkflowCase workflow) {
        return openForWorkflow(workflow.getId());
    }

    /**
     * Create a logging context for the specified WorkflowCase.
     *
     * @param workflowId
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext openForWorkflow(Long workflowId) {
        final String workflowStamp = LogNamingHelper.getInstance().getWorkflowDir(workflowId);
        return new LoggingContext(workflowStamp, WORKFLOW_CASE_DEPTH);
    }

    /**
     * Create a logging context for the specified StepTrace.
     *
     * @param stepTrace
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext open(StepTrace stepTrace) {
        return openForStepTrace(stepTrace.getSeq());
    }

    /**
     * Create a logging context for the specified StepTrace.
     *
     * @return Call close() on this return value to 'close' the context.
     */
    public static LoggingContext openForStepTrace(Integer sequence) {
        // A null sequence gives the stamp "null".
        return new LoggingContext(String.valueOf(sequence), STEP_TRACE_DEPTH);
    }

    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    /**
     * Initialize the logging context. If you use this constructor then the NDC
     * max depth is not adjusted. The depth is left unchanged.
     */
    protected LoggingContext(String stamp) {
        // Without a depth the stamp is pushed on top of whatever stack the thread already has.
        this.priorNdc = NDC.get();

        NDC.push(stamp);

        this.ndc = NDC.get();

        MultiAppender.createAppenderForNdc(this.ndc);
    }

    /**
     * Initialize the logging context.
     *
     * @param stamp The string that represents this context on the NDC stack.
     * @param depth The maximum depth of the NDC stack to which this LoggingContext
     *               should be applied.
     */
    protected LoggingContext(String stamp, int depth) {
        // Captured before setMaxDepth trims the stack, so close() can bring back the entries that
        // the trim drops.
        this.priorNdc = NDC.get();

        // Trim the NDC stack to depth - 1 entries (never below zero) so that the
        //     stamp pushed next sits at the requested depth.
        NDC.setMaxDepth(depth > 0 ? depth - 1 : 0);

        // Example: stack "wf 3" with depth 2 is trimmed to "wf", then pushing "4" gives "wf 4".
        // Depth 1 leaves only the stamp.
        NDC.push(stamp);

        this.ndc = NDC.get();

        // The appender is created here, so its log file is opened as soon as the context opens,
        // before any event arrives.
        MultiAppender.createAppenderForNdc(this.ndc);
    }

    /**
     * Restore the LoggingContext prior to the creation of this one.
     */
    public void close() {
        // Contexts must be closed in reverse order of opening. Closing an outer one first restores
        // a stack that still lacks the inner stamp. A null priorNdc leaves the stack empty.
        MultiAppender.closeAppenderForNdc(ndc);
        NDC.clear();
        // The prior NDC is re-split on spaces, so a stamp that itself contained a space comes back
        // as two elements.
        NdcUtils.pushMany(priorNdc);
    }
}
