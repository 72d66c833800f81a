package com.torrotix.ubuild.domain.security;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * AbstractPersistent with implementation of {@link SecuredPersistent}.
 */
public abstract class AbstractSecuredPersistent
extends AbstractPersistent
implements SecuredPersistent {
    private static final long serialVersionUID = 1L;
    
    protected String resourceId;

    /**
     * Constructor
     */
    protected AbstractSecuredPersistent() {
        super(false);
    }

    /**
     * Constructor
     */
    protected AbstractSecuredPersistent(String name) {
        super(true);
        initSecurityResource(name);
    }

    /**
     * @see com.torrotix.ubuild.domain.security.SecuredPersistent#getResourceType()
     */
    @Override
    public SecurityResourceType getResourceType() {
        return getSecurityResource().getResourceType();
    }

    /**
     * Retrieves the name that the security library will use for this resource
     * by default.
     * @return
     */
    protected String getResourceName() {
        return getName();
    }

    /**
     * Subclasses should use this method to initialize a Security Resource if one does
     * not already exist.  If a Security Resource already exists, this method will set 
     * the local reference.  This implementation will not update the name.
     * @param name
     */
    protected SecurityResource initSecurityResource(String name) {
        SecurityResource resource = null;
        
        if (UnitOfWork.hasCurrent()) {
            ResourceFactory factory = SecurityConfiguration.getResourceFactory();
            if (this.resourceId == null) {
                try {
                    resource = factory.createResource(getResourceType(), name);
                    SecurityHelper helper = new SecurityHelper();
                    TeamSpace sysTeam = helper.getSystemTeamSpace();
                    SecurityConfiguration.getTeamFactory().
                        addResourceRoleForResourceToTeam(null, resource, sysTeam);
                    this.resourceId = resource.getId();
                }
                catch (com.torrotix.security.SecurityException e) {
                    throw new SecurityRuntimeException(e);
                }
            }
            else {
                resource = factory.getResourceById(this.resourceId);
            }
        }
        
        return resource;
    }

    /**
     * @see com.torrotix.ubuild.domain.security.SecuredPersistent#getSecurityResource()
     */
    @Override
    public SecurityResource getSecurityResource() {
        return resourceId == null ? null : SecurityConfiguration.getResourceFactory()
                .getResourceById(this.resourceId);
    }

    /**
     * @see com.torrotix.ubuild.domain.security.SecuredPersistent#getSecurityResourceId()
     */
    @Override
    public String getSecurityResourceId() {
        return this.resourceId;
    }

    /**
     * @see com.torrotix.ubuild.domain.security.SecuredPersistent#setSecurityResourceId(java.lang.String)
     */
    @Override
    public void setSecurityResourceId(String resourceId) {
        // Do not allow the resourceId to change once set.
        if ((this.resourceId != null) && (resourceId != null) &&
                (!ObjectUtil.isEqual(this.resourceId, resourceId))) {
            throw new IllegalStateException(
                    "Security resource id can not be changed once set.");
        }
        
        this.resourceId = resourceId;
    }

    /**
     * Call this method when a security resource needs to have its name changed.
     */
    protected void updateResourceName() {
        SecurityResource securityResource = getSecurityResource();
        if (securityResource != null) {
            securityResource.setName(getResourceName());
        }
    }
}
