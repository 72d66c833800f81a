/*
 * Wraps one continuation in a Runnable, so whichever thread runs it resumes that workflow through
 * the runtime found in the service registry at run time, not at construction.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;

public class ContinuationRunnable
implements Runnable {
    private final Continuation continuation;

    public ContinuationRunnable(Continuation continuation) {
        this.continuation = continuation;
    }

    public void run() {
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        workflowRuntime.continueWorkflow(this.continuation);
    }

    public Continuation getContinuation() {
        return this.continuation;
    }
}
