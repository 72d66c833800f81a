package com.torrotix.ubuild.domain.security;

import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.persistent.Persistent;

/**
 * An object that implements this interface is characterized as a secured
 * persistent object.
 */
public interface SecuredPersistent 
    extends Persistent {
    
    /**
     * Gets the type of resource of this secured object.
     * 
     * @return the resource type of this secured object.
     */
    public SecurityResourceType getResourceType();
    
    /**
     * Gets the uBuild Security Resource object that corresponds to this
     * secured object.
     * 
     * @return the SecurityResource for this secured object.
     */
    public SecurityResource getSecurityResource();
    
    /**
     * Gets the security resource id (should be a uuid).
     * 
     * @return the uuid for the security resource
     */
    public String getSecurityResourceId();
    
    
    /**
     * <p>Sets the UUID used to link from Security resources to 
     * objects in this table.</p>
     * 
     * @param argUUID the UUID.
     */
    public void setSecurityResourceId(String argUUID);
}
