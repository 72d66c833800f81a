/*
 * Starts every enabled child together and closes when all of them have closed, faulted if any
 * child faulted; the closed and faulted checks come from helpers inherited from Activity.
 */
package com.torrotix.air.workflow;

import java.util.List;

/**
 * Starts all of its enabled children at once and closes when the last of them closes, faulted
 * if any of them faulted.
 */
public class ParallelActivity extends CompositeActivity {
    private static final long serialVersionUID = 1L;

    public ParallelActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        List<Activity> children = getEnabledChildren();
        // With no enabled children it returns CLOSED, and the runtime closes it at once as
        // SUCCEEDED.
        if (children.isEmpty()) {
            return ExecutionStatus.CLOSED;
        }
        for (Activity child : children) {
            executionContext.createChild(child);
        }
        for (ExecutionContext childExecutionContext : executionContext.getChildExecutionContexts()) {
            executeChild(childExecutionContext);
        }
        return ExecutionStatus.EXECUTING;
    }

    @Override
    protected void childClosed(ExecutionContext executionContext, ExecutionContext childExecutionContext) {
        if (areAllChildrenClosed(executionContext)) {
            if (areAnyChildrenFaulted(executionContext)) {
                // FAULTING makes the close give FAULTED; otherwise EXECUTING gives SUCCEEDED and
                // CANCELING gives CANCELED.
                executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }
            executionContext.closeActivity();
        }
    }
}
