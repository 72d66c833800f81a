package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.UUID;

/**
 * A tree of activities under one root, ready to be run as a workflow.
 */
public class ActivityGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id = UUID.randomUUID();
    private final Activity rootActivity;

    public ActivityGraph(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }

    public UUID getId() {
        return id;
    }

    public Activity getRootActivity() {
        return rootActivity;
    }
}
