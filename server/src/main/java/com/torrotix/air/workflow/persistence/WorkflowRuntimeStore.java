package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowTrace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Where the workflow runtime keeps its workflows and their queued tasks. The runtime wraps the
 * changes of each task in a transaction.
 */
public interface WorkflowRuntimeStore {

    interface Tx {
        void commit();

        void rollback();
    }

    Tx begin();

    /**
     * @return true if the failure came from another writer changing the same data; the task is
     * then tried again
     */
    boolean isCausedByConcurrentModification(Throwable t);

    WorkflowRecord loadWorkflowRecord(UUID id);

    void storeWorkflowRecord(WorkflowRecord workflow);

    void deleteWorkflowRecordAndWriteTrace(UUID workflowId);

    DispatchedTask loadDispatchedTask(UUID id);

    void storeDispatchedTask(DispatchedTask task);

    void deleteDispatchedTask(UUID id);

    void deleteAllDispatchedTasks(UUID workflowId);

    /**
     * @return the dispatched task of the workflow to run next, or null if none is dispatched
     */
    DispatchedTask loadNextDispatchedTask(UUID workflowId);

    int loadDispatchedTaskCount(UUID workflowId);

    WorkflowTrace loadWorkflowTrace(UUID traceId);

    List<WorkflowTrace> loadExecutingWorkflowTraces();

    Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> workflowTraceIds);
}
