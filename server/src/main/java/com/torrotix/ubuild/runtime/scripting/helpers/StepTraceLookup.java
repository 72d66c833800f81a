package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

/*******************************************************************************
 * Helper class to look up the StepTrace being processed by a script
 ******************************************************************************/
public class StepTraceLookup {

    /**
     * getCurrent() returns the StepTrace being processed.
     *
     * This method is intended to be used by job step scripts, which are put in
     * the context of a step trace by the caller
     */
    public static StepTrace getCurrent() {
        // The context's own step trace is preferred. Otherwise the step is looked up by the
        // context's step sequence in the current job trace. With no context the result is null.
        StepTrace currentStepTrace = null;

        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            currentStepTrace = context.getStepTrace();
        }

        if (currentStepTrace == null && context != null) {
            Integer stepSeq = context.getStepSeq();
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null && stepSeq != null) {
                currentStepTrace = jobTrace.getStepTraceForSequence(stepSeq);
            }

        }

        return currentStepTrace;
    }

    /**
     * Mirrors getCurrent in reverse order. The context's step sequence is preferred, with the
     * sequence of the context's step trace as a fallback.
     */
    public static Integer getCurrentSequence() {
        Integer sequence = null;
        
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            sequence = context.getStepSeq();
        }
        if (sequence == null && context != null) {
            StepTrace stepTrace = context.getStepTrace();
            if (stepTrace != null) {
                sequence = stepTrace.getSeq();
            }
        }
        
        return sequence;
    }
}
