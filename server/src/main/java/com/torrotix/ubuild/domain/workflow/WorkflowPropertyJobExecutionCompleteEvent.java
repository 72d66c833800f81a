/*
 * Event carrying the UUID of a finished property job execution, used both as the event source and
 * as the id that listeners match on.
 */
package com.torrotix.ubuild.domain.workflow;

import java.util.EventObject;
import java.util.UUID;

public class WorkflowPropertyJobExecutionCompleteEvent extends EventObject {
    
    private static final long serialVersionUID = 1L;
    
    private final UUID id;
    
    public WorkflowPropertyJobExecutionCompleteEvent(UUID id) {
        // EventObject rejects a null source with IllegalArgumentException, so id must be non-null.
        super(id);
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
