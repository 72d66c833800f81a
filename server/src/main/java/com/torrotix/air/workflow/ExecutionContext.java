package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One execution of an activity within a workflow. Contexts form a tree like the activities do; a
 * parent creates its children's contexts and starts them. Runtime properties are looked up in
 * this context first, then in its parents, up to the workflow's own properties on the root.
 */
public class ExecutionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id = UUID.randomUUID();
    private final transient WorkflowRuntime runtime;
    private final UUID workflowId;
    private final Activity activity;
    private final ExecutionContext parent;
    private final List<ExecutionContext> children = new CopyOnWriteArrayList<ExecutionContext>();
    private final Map<String, String> runtimeProperties = new ConcurrentHashMap<String, String>();
    private volatile ExecutionStatus executionStatus = ExecutionStatus.INITIALIZED;
    private volatile ExecutionResult executionResult;

    ExecutionContext(WorkflowRuntime runtime, UUID workflowId, Activity activity, ExecutionContext parent) {
        this.runtime = runtime;
        this.workflowId = workflowId;
        this.activity = activity;
        this.parent = parent;
    }

    public UUID getId() {
        return id;
    }

    UUID getWorkflowId() {
        return workflowId;
    }

    Activity getActivity() {
        return activity;
    }

    ExecutionContext getParent() {
        return parent;
    }

    /**
     * Creates, but does not start, an execution of one of this activity's children.
     */
    public ExecutionContext createChild(Activity childActivity) {
        if (childActivity.getParentActivity() != activity) {
            throw new IllegalArgumentException(childActivity + " is not a child of " + activity);
        }
        ExecutionContext child = new ExecutionContext(runtime, workflowId, childActivity, this);
        children.add(child);
        runtime.register(child);
        return child;
    }

    /**
     * @return the child executions in the order they were created
     */
    public List<ExecutionContext> getChildExecutionContexts() {
        return new ArrayList<ExecutionContext>(children);
    }

    /**
     * @return the child executions of the given child activity, in the order they were created
     */
    public List<ExecutionContext> getContextsFor(Activity childActivity) {
        List<ExecutionContext> result = new ArrayList<ExecutionContext>();
        for (ExecutionContext child : children) {
            if (child.activity == childActivity) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Starts this execution as a task of its own, after the current task ends.
     */
    public void executeActivityAsync() {
        runtime.dispatch(DispatchedTask.execute(this));
    }

    /**
     * Starts this execution in the current task.
     */
    void executeActivity() {
        runtime.execute(this);
    }

    /**
     * Ends this execution: FAULTING gives the result FAULTED, CANCELING gives CANCELED, any other
     * status SUCCEEDED. The parent is then told through its activity's childClosed.
     */
    public void closeActivity() {
        runtime.close(this);
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }

    /**
     * @return how the execution ended, or null while it is open
     */
    public ExecutionResult getExecutionResult() {
        return executionResult;
    }

    void setExecutionResult(ExecutionResult executionResult) {
        this.executionResult = executionResult;
    }

    public String getRuntimeProperty(String key) {
        String value = runtimeProperties.get(key);
        if (value == null && parent != null) {
            value = parent.getRuntimeProperty(key);
        }
        return value;
    }

    /**
     * Sets a property of this execution and its descendants; null removes this execution's value.
     */
    public void setRuntimeProperty(String key, String value) {
        if (value == null) {
            runtimeProperties.remove(key);
        }
        else {
            runtimeProperties.put(key, value);
        }
    }

    /**
     * Runs the given work once the current runtime task has ended, or at once outside a task.
     */
    public void queuePostCommitWork(Runnable runnable) {
        runtime.queuePostCommitWork(runnable);
    }

    /**
     * @param methodName a public method of this activity taking an ExecutionContext and returning
     * an ExecutionStatus
     * @return a continuation that calls that method on this execution
     */
    public Continuation continueAt(String methodName) throws NoSuchMethodException {
        activity.getClass().getMethod(methodName, ExecutionContext.class);
        return new Continuation(workflowId, id, methodName);
    }

    @Override
    public String toString() {
        return "ExecutionContext[" + activity + ", " + id + ", " + executionStatus + "]";
    }
}
