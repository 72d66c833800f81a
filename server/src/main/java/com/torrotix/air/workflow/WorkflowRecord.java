/*
 * Holds one workflow's runtime state: the id of its stored graph, a copy of its start properties,
 * every execution context keyed by id so tasks can look theirs up, the completion listeners, the
 * root context and a pause flag. A non-null root context marks the workflow as started, and the
 * runtime reads the pause flag before it takes each task.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one workflow in the runtime: its graph, properties, executions and listeners.
 */
public class WorkflowRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final UUID activityGraphId;
    private final Properties properties = new Properties();
    private final Map<UUID, ExecutionContext> contexts = new ConcurrentHashMap<UUID, ExecutionContext>();
    private final List<WorkflowEventListener> listeners = new CopyOnWriteArrayList<WorkflowEventListener>();
    private volatile ExecutionContext rootContext;
    private volatile boolean paused;

    WorkflowRecord(UUID id, UUID activityGraphId, Properties properties) {
        this.id = id;
        this.activityGraphId = activityGraphId;
        // A null argument is allowed; the entries are copied, so later changes to the caller's
        // Properties do not reach the workflow.
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public UUID getId() {
        return id;
    }

    UUID getActivityGraphId() {
        return activityGraphId;
    }

    Properties getProperties() {
        return properties;
    }

    ExecutionContext getRootContext() {
        return rootContext;
    }

    void setRootContext(ExecutionContext rootContext) {
        this.rootContext = rootContext;
        // The root also goes into the context map, so a task that names the root's id finds it.
        addContext(rootContext);
    }

    ExecutionContext getContext(UUID contextId) {
        return contexts.get(contextId);
    }

    void addContext(ExecutionContext context) {
        contexts.put(context.getId(), context);
    }

    List<WorkflowEventListener> getListeners() {
        // Returns a copy, so a listener added later is not in a list already handed out.
        return new ArrayList<WorkflowEventListener>(listeners);
    }

    void addListener(WorkflowEventListener listener) {
        listeners.add(listener);
    }

    boolean isPaused() {
        return paused;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }
}
