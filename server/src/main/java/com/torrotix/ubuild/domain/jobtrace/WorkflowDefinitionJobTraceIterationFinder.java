/*
 * Returns the first trace, in list order, whose iteration equals the given number, or null when
 * none matches or the list is empty.
 */
package com.torrotix.ubuild.domain.jobtrace;

import java.util.List;

public class WorkflowDefinitionJobTraceIterationFinder {

    public WorkflowDefinitionJobTrace findJobTraceForIteration(
            List<WorkflowDefinitionJobTrace> jobTraceList,
            int iteration) {
        WorkflowDefinitionJobTrace matchingJobTrace = null;
        
        for (WorkflowDefinitionJobTrace jobTrace : jobTraceList) {
            if (jobTrace.getIteration() == iteration) {
                matchingJobTrace = jobTrace;
                break;
            }
        }

        return matchingJobTrace;
    }

}
