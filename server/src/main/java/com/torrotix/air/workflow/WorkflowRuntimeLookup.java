package com.torrotix.air.workflow;

import java.io.Serializable;

/**
 * Finds the running workflow runtime when it is needed, so holders need not keep a reference.
 */
public interface WorkflowRuntimeLookup extends Serializable {
    WorkflowRuntime getWorkflowRuntime();
}
