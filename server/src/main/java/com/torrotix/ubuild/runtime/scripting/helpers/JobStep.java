package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

/**
 * Script helper that looks up a step's result in the current job trace.
 */
public final class JobStep {
    
    /**
     * @param stepName the name of the step to find.
     * @return false if the step, identified by stepName, was found in the
     *      current job trace and did not fail, otherwise true.
     */
    public static boolean failed(String stepName) {
        // Defaults to true. No job trace, a null or empty name, or no step with that name all
        // count as failed.
        boolean result = true;
        JobTrace jt = JobTraceLookup.getCurrent();
        
        if (jt != null && stepName != null && stepName.length() > 0) {
            StepTrace trace = null;
            StepTrace[] stepTraceArray = jt.getStepTraceArray();
            // The first step with a matching name decides the result. Later steps with the same
            // name are ignored.
            for (int i = 0; i < stepTraceArray.length && trace == null; i++) {
                if (stepName.equals(stepTraceArray[i].getName())) {
                    trace = stepTraceArray[i];
                }
            }
            
            if (trace != null) {
                result = JobStatusEnum.FAILED.equals(trace.getStatus());
            }
        }

        return result;
    }
    
    /**
     * Not instantiable since this is a static utility class.
     */
    private JobStep() {
    }
}
