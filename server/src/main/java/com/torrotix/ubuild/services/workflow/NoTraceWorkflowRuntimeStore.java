/*
 * Keeps workflow records and dispatched tasks in two concurrent in-memory maps keyed by UUID, and
 * records no traces: every trace load returns null or a fresh empty collection. Transactions do
 * nothing, so each store or delete takes effect at once and cannot be undone. Lookups by workflow
 * ID go through one private helper that scans every dispatched task. deleteAllDispatchedTasks,
 * loadNextDispatchedTask and loadDispatchedTaskCount all build on that scan.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.air.workflow.trace.WorkflowTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class NoTraceWorkflowRuntimeStore implements WorkflowRuntimeStore {
    static final Logger log = Logger.getLogger(NoTraceWorkflowRuntimeStore.class);
    
    /**
     * commit and rollback do nothing because each map write is already applied directly, so a
     * rollback leaves earlier puts and removes in place.
     */
    private class InMemoryTx implements WorkflowRuntimeStore.Tx {
        public void commit() { }
        public void rollback() { }
    }

    private Map<UUID, WorkflowRecord> uuidToWorkflowRecord = new ConcurrentHashMap<UUID, WorkflowRecord>();
    private Map<UUID, DispatchedTask> uuidToDispatchedTask = new ConcurrentHashMap<UUID, DispatchedTask>();
    
    /**
     * Returns false for every throwable, since ConcurrentHashMap operations do not raise
     * concurrent-modification failures.
     */
    public boolean isCausedByConcurrentModification(Throwable t) {
        return false;
    }

    @Override
    public WorkflowRuntimeStore.Tx begin() {
        return new InMemoryTx();
    }

    /**
     * Returns null when no record is stored under the ID.
     */
    public WorkflowRecord loadWorkflowRecord(UUID id) {
        return uuidToWorkflowRecord.get(id);
    }

    /**
     * Replaces any earlier record with the same ID; ConcurrentHashMap rejects a null key, so the
     * workflow's ID must already be set.
     */
    public void storeWorkflowRecord(WorkflowRecord workflow) {
        uuidToWorkflowRecord.put(workflow.getId(), workflow);
    }

    /**
     * Only removes the record; no trace is written, and an unknown ID is ignored.
     */
    public void deleteWorkflowRecordAndWriteTrace(UUID workflowId) {
        uuidToWorkflowRecord.remove(workflowId);
    }

    public DispatchedTask loadDispatchedTask(UUID id) {
        return uuidToDispatchedTask.get(id);
    }

    /**
     * As with workflow records, a task with the same ID overwrites the earlier one.
     */
    public void storeDispatchedTask(DispatchedTask t) {
        uuidToDispatchedTask.put(t.getId(), t);
    }

    public void deleteDispatchedTask(UUID id) {
        uuidToDispatchedTask.remove(id);
    }

    /**
     * Walks every entry, so each call costs time in proportion to all stored tasks, not just this
     * workflow's. It collects tasks whose workflow ID equals workflowId. A null workflowId logs an
     * error and yields an empty list. ConcurrentHashMap's iterator is weakly consistent and
     * supports remove, so tasks added during the scan may or may not be seen.
     */
    private List<DispatchedTask> getDispatchedTasksForWorkflowId(UUID workflowId) {
        List<DispatchedTask> dispatchedTasks = new ArrayList<DispatchedTask>();
        if (workflowId == null) {
            log.error("Workflow ID can't be null when trying to delete dispatched tasks.");
        }
        else {
            Iterator<Map.Entry<UUID,DispatchedTask>> itr =
                uuidToDispatchedTask.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<UUID,DispatchedTask> entry = itr.next();
                DispatchedTask task = entry.getValue();
                if (task != null && workflowId.equals(task.getWorkflowId())) {
                    dispatchedTasks.add(task);
                }
                else if (task == null) {
                    log.debug("DispatchedTask '" + entry.getKey() + "' not found. Removing it.");
                    itr.remove();
                }
            }
        }
        return dispatchedTasks;
    }
    
    /**
     * Collects the matching tasks first and then removes them by ID, so the removals do not run
     * inside the scan; a null workflowId removes nothing.
     */
    public void deleteAllDispatchedTasks(UUID workflowId) {
        List<DispatchedTask> dispatchedTaskIds = getDispatchedTasksForWorkflowId(workflowId);
        
        for (DispatchedTask task : dispatchedTaskIds) {
            uuidToDispatchedTask.remove(task.getId());
        }
    }

    /**
     * Nothing is traced, so trace loads return null or new empty collections.
     */
    public WorkflowTrace loadWorkflowTrace(UUID traceId) {
        return null;
    }

    public List<WorkflowTrace> loadExecutingWorkflowTraces() {
        return new ArrayList<WorkflowTrace>();
    }

    @Override
    public Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> workflowTraceIds) {
        return new HashMap<UUID, WorkflowTrace>();
    }

    /**
     * Picks the highest-priority task among those flagged dispatched. The strict < keeps the first
     * task met on a tie, and map order is unspecified; for example, priorities 3, 7 and 7 return
     * whichever 7 the scan reaches first. Returns null when no task of the workflow is dispatched.
     */
    public DispatchedTask loadNextDispatchedTask(UUID workflowId) {
        DispatchedTask result = null;
        List<DispatchedTask> dispatchedTasks = getDispatchedTasksForWorkflowId(workflowId);
        for (DispatchedTask t : dispatchedTasks) {
            if (t.isDispatched() && (result == null || result.getPriority() < t.getPriority())) {
                result = t;
            }
        }
        return result;
    }

    /**
     * Counts every task of the workflow, dispatched or not, and returns 0 for a null ID.
     */
    public int loadDispatchedTaskCount(UUID workflowId) {
        return getDispatchedTasksForWorkflowId(workflowId).size();
    }
}
