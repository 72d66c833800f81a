package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

/**
 * An event generated from a workflow
 */

public abstract class WorkflowEvent extends SerializableSourceEventObject implements
        NotificationWorkflowEvent {

    /** A unique serial version ID */
    private static final long serialVersionUID = 3411837738344361575L;

    
    /**
     * Constructor
     */
    public WorkflowEvent(WorkflowCase source) {
        // Only a handle to the case is kept, so a serialized event carries the handle rather than
        // the case object.
        super(Handle.valueOf(source));
    }


    /**
     * Get the source of the event
     * @return WorkflowCase
     */
    @Override
    public WorkflowCase getSource() {
        // Each call dereferences the handle again. No case object is cached in the event.
        Handle handle = (Handle) super.getSource();
        return (WorkflowCase) handle.dereference();
    }


    /**
     * Get the case source of the event
     * @return WorkflowCase
     * @deprecated use getSource
     */
    @Deprecated
    public WorkflowCase getCase() {
        return getSource();
    }
    
    /**
     * Get the build request of the case source
     * @return The build request
     */
    public BuildRequest getBuildRequest() {
        return getSource().getRequest();
    }

    /**
     * Get the source NotificationScheme
     * @return The notification scheme
     */
    @Override
    public NotificationScheme getNotificationScheme() {
        // The scheme comes from the case's workflow, so a case whose getWorkflow returns null
        // throws a NullPointerException here.
        WorkflowCase wcase = getSource();
        return wcase.getWorkflow().getNotificationScheme();
    }


    /**
     * Get the source workflow
     * @return the workflow
     */
    @Override
    public Workflow getWorkflow() {
        return getSource().getWorkflow();
    }
}
