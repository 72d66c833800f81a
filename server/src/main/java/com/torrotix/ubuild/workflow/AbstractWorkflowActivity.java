/*
 * Adapts the workflow engine's Activity callbacks to a uBuild-specific context. execute and
 * handleFault each build a fresh UBuildWorkflowExecutionContext through the factory given at
 * construction and pass it on: execute to the subclass's abstract execute, handleFault to the
 * context's handleWorkflowFault. The activity is itself a context factory that only delegates.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

public abstract class AbstractWorkflowActivity
extends Activity
implements UBuildWorkflowExecutionContextFactory {

    private static final long serialVersionUID = 1L;

    private final UBuildWorkflowExecutionContextFactory contextFactory;

    public AbstractWorkflowActivity(
            String name,
            UBuildWorkflowExecutionContextFactory contextFactory) {

        super(name);
        this.contextFactory = contextFactory;
    }

    @Override
    public UBuildWorkflowExecutionContext createContext(ExecutionContext executionContext) {
        return contextFactory.createContext(executionContext);
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
        return workflowContext.handleWorkflowFault(fault);
    }

    public ExecutionStatus execute(ExecutionContext executionContext)
    throws Exception {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
        return execute(workflowContext);
    }

    public abstract ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception;
}
