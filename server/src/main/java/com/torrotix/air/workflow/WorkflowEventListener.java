package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.EventObject;

/**
 * Told when a workflow ends, however it ends. The event's source is the workflow id (a UUID).
 */
public abstract class WorkflowEventListener implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void onCompleted(EventObject event);
}
