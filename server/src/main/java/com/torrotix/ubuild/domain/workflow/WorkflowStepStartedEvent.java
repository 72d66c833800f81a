/*
 * Wraps a workflow case as an event marking the start of a step, storing the step trace as a
 * Handle and dereferencing it again, with a cast, each time getStepTrace is called.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.Handle;

public class WorkflowStepStartedEvent extends WorkflowEvent {

    private static final long serialVersionUID = 1L;
    
    private final Handle stepTraceHandle;

    public WorkflowStepStartedEvent(WorkflowCase processInstance, StepTrace step) {
        super(processInstance);
        this.stepTraceHandle = Handle.valueOf(step);
    }
    
    public StepTrace getStepTrace() {
        return (StepTrace) stepTraceHandle.dereference();
    }
}
