package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionContext;

import java.io.Serializable;

/**
 * Creates uBuild workflow execution contexts.
 */
public interface UBuildWorkflowExecutionContextFactory extends Serializable {

    /**
     * @return A uBuild context for the given execution context
     */
    UBuildWorkflowExecutionContext createContext(ExecutionContext executionContext);
}
