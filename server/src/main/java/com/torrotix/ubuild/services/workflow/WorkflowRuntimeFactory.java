/*
 * Builds a WorkflowRuntime backed by the trace-free in-memory store and an in-memory graph store,
 * then registers it in the global ServiceRegistry, where ServiceRegistryWorkflowRuntimeLookup
 * looks it up.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryActivityGraphPersistenceService;
import com.torrotix.commons.service.ServiceRegistry;

class WorkflowRuntimeFactory {
    WorkflowRuntime createWorkflowRuntime() throws Exception {
        NoTraceWorkflowRuntimeStore workflowStore = new NoTraceWorkflowRuntimeStore();
        InMemoryActivityGraphPersistenceService graphStore = new InMemoryActivityGraphPersistenceService();
        
        WorkflowRuntime workflowRuntime = new WorkflowRuntime(workflowStore, graphStore);
        ServiceRegistry.getInstance().registerService(WorkflowRuntime.class, workflowRuntime);
        return workflowRuntime;
    }
}
