/*
 * Resolves the WorkflowRuntime from the global ServiceRegistry on each call instead of keeping a
 * reference, so it finds whatever runtime was registered there.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.WorkflowRuntimeLookup;
import com.torrotix.commons.service.ServiceRegistry;

public class ServiceRegistryWorkflowRuntimeLookup implements WorkflowRuntimeLookup {
    private static final long serialVersionUID = 1L;

    public WorkflowRuntime getWorkflowRuntime() {
        return ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
    }
}
