package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One node of an activity graph. The runtime calls {@link #execute(ExecutionContext)} once per
 * execution context: a returned CLOSED ends the execution at once, EXECUTING leaves it open until
 * the activity closes it (from a continuation or when its children close). An exception turns
 * the execution FAULTING and goes to {@link #handleFault(ExecutionContext, Exception)}.
 */
public abstract class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id = UUID.randomUUID();
    private final String name;
    private final List<Activity> children = new ArrayList<Activity>();
    private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
    private Activity parentActivity;

    public Activity(String name) {
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public List<Activity> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * @return the children to run, in order
     */
    public List<Activity> getEnabledChildren() {
        return new ArrayList<Activity>(children);
    }

    public void addChild(Activity activity) {
        if (activity.parentActivity != null) {
            throw new IllegalArgumentException(activity + " already belongs to " + activity.parentActivity);
        }
        activity.parentActivity = this;
        children.add(activity);
    }

    /**
     * @return a value set on the activity itself, shared by all of its executions
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public List<String> getPropertyNames() {
        synchronized (properties) {
            return new ArrayList<String>(properties.keySet());
        }
    }

    public abstract ExecutionStatus execute(ExecutionContext executionContext) throws Exception;

    /**
     * Called with the execution FAULTING after execute, a continuation or a child callback threw.
     * The default closes the execution, whose result is then FAULTED.
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return ExecutionStatus.CLOSED;
    }

    /**
     * Called when the workflow is canceled while this execution is open, after its open children
     * were canceled. CLOSED ends it as CANCELED; CANCELING leaves it open until it closes itself.
     */
    protected ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        return ExecutionStatus.CLOSED;
    }

    /**
     * Called, on this activity's open execution, each time one of its child executions closes.
     */
    protected void childClosed(ExecutionContext executionContext, ExecutionContext childExecutionContext) {
    }

    protected boolean areAllChildrenClosed(ExecutionContext executionContext) {
        for (ExecutionContext child : executionContext.getChildExecutionContexts()) {
            if (child.getExecutionStatus() != ExecutionStatus.CLOSED) {
                return false;
            }
        }
        return true;
    }

    protected boolean areAnyChildrenFaulted(ExecutionContext executionContext) {
        for (ExecutionContext child : executionContext.getChildExecutionContexts()) {
            if (child.getExecutionResult() == ExecutionResult.FAULTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
