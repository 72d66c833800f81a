package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

/**
 * Event for build requests for a workflow.
 *
 */
public abstract class BuildRequestEvent extends SerializableSourceEventObject implements NotificationWorkflowEvent {

    private static final long serialVersionUID = 1L;
    
    /**
     * @param buildRequest the build request
     */
    public BuildRequestEvent(BuildRequest buildRequest) {
        // The event keeps a handle as its source, not the build request itself.
        super(Handle.valueOf(buildRequest));
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.event.SerializableSourceEventObject#getSource()
     */
    public BuildRequest getSource() {
        // Narrows the return type to BuildRequest, so subclasses and callers need no cast.
        Handle handle = (Handle) super.getSource();
        return (BuildRequest) handle.dereference();
    }
    
    /**
     * @return the build request this event is for
     */
    public BuildRequest getBuildRequest() {
        return getSource();
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent#getWorkflow()
     */
    @Override
    public Workflow getWorkflow() {
        // Each call goes back through getSource, so every accessor below dereferences the handle
        // again.
        return getBuildRequest().getWorkflow();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent#getNotificationScheme()
     */
    @Override
    public NotificationScheme getNotificationScheme() {
        // This chains request, then workflow, then scheme; it relies on the request having a
        // workflow.
        return getWorkflow().getNotificationScheme();
    }

    /**
     * @return the build profile of the build request
     */
    public BuildProfile getBuildProfile() {
        return getBuildRequest().getBuildProfile();
    }
}
