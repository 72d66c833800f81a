package com.torrotix.air.workflow.trace;

import java.io.Serializable;
import java.util.UUID;

/**
 * The lasting record of a workflow, kept by stores that write traces.
 */
public class WorkflowTrace implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;

    public WorkflowTrace(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
