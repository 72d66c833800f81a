/*
 * Turns one cleanup workflow's completion callback into a CleanupCompleteEvent carrying the id
 * given at construction. The event goes to the event service, which wakes the
 * CleanupCompleteEventListener waiting on that id.
 */
package com.torrotix.ubuild.services.cleanup;

import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.ubuild.services.event.EventService;

import java.util.EventObject;
import java.util.UUID;

public class CleanupWorkflowEventListener extends WorkflowEventListener {
    
    private static final long serialVersionUID = 1L;
    
    private final UUID id;
    
    public CleanupWorkflowEventListener(UUID id) {
        this.id = id;
    }

    @Override
    public void onCompleted(EventObject event) {
        EventService.getInstance().sendEvent(new CleanupCompleteEvent(id));
    }

}
