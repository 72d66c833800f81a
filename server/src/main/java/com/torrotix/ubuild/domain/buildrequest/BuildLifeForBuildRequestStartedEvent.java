package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

import java.io.Serializable;

/**
 * Event for when a build life for a build request is started.
 *
 */
public class BuildLifeForBuildRequestStartedEvent extends SerializableSourceEventObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * @param buildRequest the build request
     */
    public BuildLifeForBuildRequestStartedEvent(BuildRequest buildRequest) {
        // The event keeps a handle as its source, not the build request itself.
        super(Handle.valueOf(buildRequest));
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.event.SerializableSourceEventObject#getSource()
     */
    @Override
    public Serializable getSource() {
        // Callers get the dereferenced object rather than the Handle that the superclass stores.
        Handle handle = (Handle) super.getSource();
        return handle.dereference();
    }
    
    /**
     * @return the build request this event is for
     */
    public BuildRequest getBuildRequest() {
        // The cast holds because the only constructor takes a BuildRequest.
        return (BuildRequest) getSource();
    }
}
