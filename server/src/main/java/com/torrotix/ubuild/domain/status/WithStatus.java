package com.torrotix.ubuild.domain.status;

import com.torrotix.ubuild.domain.persistent.Handle;

/**
 * An interface to mark objects that are configured with a status
 */
public interface WithStatus {

    /**
     * @return handle of the status
     */
    public Handle getStatusHandle();
    
        
    /**
     * @return the status
     */
    public Status getStatus();
    
    /**
     * In the implementation shown, setting a status updates the handle and the cached object
     * together.
     */
    public void setStatus(Status status);
}
