package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.WorkflowRuntimeLookup;

import java.util.EventObject;
import java.util.UUID;

/**
 * When a workflow ends, removes it, its remaining tasks and its activity graph from the runtime's
 * stores, so that in-memory stores do not grow with every workflow run.
 */
public class InMemoryCleanupWorkflowEventListener extends WorkflowEventListener {
    private static final long serialVersionUID = 1L;

    private final WorkflowRuntimeLookup runtimeLookup;
    private final UUID activityGraphId;

    public InMemoryCleanupWorkflowEventListener(WorkflowRuntimeLookup runtimeLookup, ActivityGraph activityGraph) {
        this.runtimeLookup = runtimeLookup;
        this.activityGraphId = activityGraph.getId();
    }

    @Override
    public void onCompleted(EventObject event) {
        UUID workflowId = (UUID) event.getSource();
        WorkflowRuntime runtime = runtimeLookup.getWorkflowRuntime();
        WorkflowRuntimeStore store = runtime.getPersistenceService();
        store.deleteAllDispatchedTasks(workflowId);
        store.deleteWorkflowRecordAndWriteTrace(workflowId);
        runtime.getActivityGraphPersistenceService().deleteActivityGraph(activityGraphId);
    }
}
