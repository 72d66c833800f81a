package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.UUID;

/**
 * A point to resume an open execution at: the named public method of its activity, taking the
 * ExecutionContext and returning an ExecutionStatus. It is handed to
 * {@link WorkflowRuntime#continueWorkflow(Continuation)} when the awaited work is done.
 */
public class Continuation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID workflowId;
    private final UUID contextId;
    private final String methodName;

    Continuation(UUID workflowId, UUID contextId, String methodName) {
        this.workflowId = workflowId;
        this.contextId = contextId;
        this.methodName = methodName;
    }

    UUID getWorkflowId() {
        return workflowId;
    }

    UUID getContextId() {
        return contextId;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        return "Continuation[" + methodName + " of " + contextId + " in workflow " + workflowId + "]";
    }
}
