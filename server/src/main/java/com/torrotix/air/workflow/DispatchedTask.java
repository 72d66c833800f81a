package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.UUID;

/**
 * One unit of work the runtime has queued for a workflow. The tasks of one workflow run one at a
 * time, highest priority first. A task queued while another task runs is held back (not
 * dispatched) until that task has ended without error.
 */
public class DispatchedTask implements Serializable {
    private static final long serialVersionUID = 1L;

    enum Kind {
        /** start an execution */
        EXECUTE(0),
        /** call a continuation's method */
        CONTINUE(1),
        /** tell a parent execution that a child closed */
        CHILD_CLOSED(2),
        /** cancel an execution and its children */
        CANCEL(3);

        final int priority;

        Kind(int priority) {
            this.priority = priority;
        }
    }

    private final UUID id = UUID.randomUUID();
    private final UUID workflowId;
    private final Kind kind;
    private final UUID contextId;
    private final UUID childContextId;
    private final String methodName;
    private volatile boolean dispatched;

    private DispatchedTask(Kind kind, UUID workflowId, UUID contextId, UUID childContextId, String methodName) {
        this.kind = kind;
        this.workflowId = workflowId;
        this.contextId = contextId;
        this.childContextId = childContextId;
        this.methodName = methodName;
    }

    static DispatchedTask execute(ExecutionContext context) {
        return new DispatchedTask(Kind.EXECUTE, context.getWorkflowId(), context.getId(), null, null);
    }

    static DispatchedTask resume(Continuation continuation) {
        return new DispatchedTask(Kind.CONTINUE, continuation.getWorkflowId(), continuation.getContextId(), null,
                continuation.getMethodName());
    }

    static DispatchedTask childClosed(ExecutionContext parent, ExecutionContext child) {
        return new DispatchedTask(Kind.CHILD_CLOSED, parent.getWorkflowId(), parent.getId(), child.getId(), null);
    }

    static DispatchedTask cancel(ExecutionContext context) {
        return new DispatchedTask(Kind.CANCEL, context.getWorkflowId(), context.getId(), null, null);
    }

    public UUID getId() {
        return id;
    }

    public UUID getWorkflowId() {
        return workflowId;
    }

    public int getPriority() {
        return kind.priority;
    }

    public boolean isDispatched() {
        return dispatched;
    }

    void setDispatched(boolean dispatched) {
        this.dispatched = dispatched;
    }

    Kind getKind() {
        return kind;
    }

    UUID getContextId() {
        return contextId;
    }

    UUID getChildContextId() {
        return childContextId;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        return kind + (methodName == null ? "" : " " + methodName) + " of " + contextId;
    }
}
