/*
 * Runs enabled children one at a time; each close report either starts the next child or ends the
 * sequence, and executeNext both starts a child and reports when none is left.
 */
package com.torrotix.air.workflow;

import java.util.List;

/**
 * Runs its enabled children one after another. A child that does not succeed ends the sequence:
 * the rest are not run, and a faulted child makes the sequence faulted.
 */
public class SequenceActivity extends CompositeActivity {
    private static final long serialVersionUID = 1L;

    public SequenceActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        return executeNext(executionContext, 0);
    }

    @Override
    protected void childClosed(ExecutionContext executionContext, ExecutionContext childExecutionContext) {
        // FAULTED sets FAULTING so the close gives FAULTED; a CANCELED child closes the sequence
        // with whatever status the sequence has now.
        if (childExecutionContext.getExecutionResult() != ExecutionResult.SUCCEEDED) {
            if (childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
                executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }
            executionContext.closeActivity();
        }
        else {
            List<Activity> children = getEnabledChildren();
            // With enabled children A, B, C and B just closed, indexOf gives 1, so index 2 starts
            // C.
            int next = children.indexOf(childExecutionContext.getActivity()) + 1;
            if (executeNext(executionContext, next) == ExecutionStatus.CLOSED) {
                executionContext.closeActivity();
            }
        }
    }

    private ExecutionStatus executeNext(ExecutionContext executionContext, int index) {
        List<Activity> children = getEnabledChildren();
        // Past the end nothing starts; the CLOSED result goes back to the runtime from execute, or
        // becomes closeActivity in childClosed.
        if (index >= children.size()) {
            return ExecutionStatus.CLOSED;
        }
        executeChild(executionContext.createChild(children.get(index)));
        return ExecutionStatus.EXECUTING;
    }
}
