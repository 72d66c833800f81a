/*
 * Gives each engine execution context its own new UBuildWorkflowExecutionContext wrapper and keeps
 * no state of its own.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionContext;

public class DefaultUBuildWorkflowExecutionContextFactory
implements UBuildWorkflowExecutionContextFactory {
    private static final long serialVersionUID = 1L;

    public UBuildWorkflowExecutionContext createContext(ExecutionContext executionContext) {
        return new UBuildWorkflowExecutionContext(executionContext);
    }
}
