/*
 * Bridges workflow completion into the event service: on completion it publishes a complete event
 * tagged with the UUID given at construction, which a
 * WorkflowPropertyJobExecutionCompleteEventListener holding the same UUID picks up.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.ubuild.services.event.EventService;

import java.util.EventObject;
import java.util.UUID;

public class WorkflowPropertyJobExecutionWorkflowEventListener extends WorkflowEventListener {
    
    private static final long serialVersionUID = 1L;
    
    private final UUID id;
    
    public WorkflowPropertyJobExecutionWorkflowEventListener(UUID id) {
        this.id = id;
    }

    public void onCompleted(EventObject event) {
        
        EventService.getInstance().sendEvent(
                new WorkflowPropertyJobExecutionCompleteEvent(id));
    }
}
