package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.workflow.Workflow;

/**
 * A NotificationEvent that is always associated with a workflow.
 */
public interface NotificationWorkflowEvent extends NotificationEvent {
    
    /**
     * Returns the workflow associated with this event.
     */
    public Workflow getWorkflow();

}
