/*
 * Holds an agent relay's name, relay id, description, host and active flag as a secured persistent
 * object whose security resource type is the agent relay type. Each setter compares the new value
 * with the current one and, only on a change, stores it and calls setDirty. The overridden
 * setDirty and delete first assert the system-tab permission and the relay-manage permission on
 * this relay, so any real change or deletion fails unless the current user holds both.
 */
package com.torrotix.ubuild.domain.agentrelay;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.io.Serializable;

public class AgentRelay
extends AbstractSecuredPersistent
implements Serializable {

    private static final long serialVersionUID = 2L;
    
    public static final String PERMISSION_ACCESS = "access";
    public static final String PERMISSION_SECURITY = "manage";
    
    /**
     * Package-private so AgentRelayDaoSql.restore can fill them straight from a row without going
     * through setDirty and its permission checks.
     */
    String name = null;
    String agentRelayId = null;
    String description = null;
    String host = null;
    boolean active = false;

    /**
     * Constructor.
     */
    public AgentRelay(String name) {
        super(name);
        
        // Field initializers run after super(name), so name is still null here and a non-null name
        // counts as a change, making construction call setDirty and its permission checks.
        setName(name);
    }

    protected AgentRelay() {
        super();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Only when ObjectUtil.isEqual reports a difference are the field, the dirty flag and the
        // resource name updated.
        if (!ObjectUtil.isEqual(getName(), name)) {
            this.name = name;
            setDirty();
            updateResourceName();
        }
    }
 
    /**
     * @return the agentRelayId
     */
    public String getAgentRelayId() {
    	return agentRelayId;
    }
    public void setAgentRelayId(String agentRelayId) {
        if (!ObjectUtil.isEqual(getAgentRelayId(), agentRelayId)) {
        	this.agentRelayId = agentRelayId;
            setDirty();
        }    	
    }
    /**
     * @return the host
     */
    public String getHost() {
    	return host;
    }
    public void setHost(String host) {
        if (!ObjectUtil.isEqual(getHost(), host)) {
        	this.host = host;
            setDirty();
        }    	
    }
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(getDescription(), description)) {
            this.description = description;
            setDirty();
        }
    }
    
    /**
     * @return true if this agent relay is active
     */
    public boolean isActive() {
        return active;
    }
    /**
     * @param active
     * @throws AgentRelayLicenseException 
     */
    public void setActive(boolean active) throws AgentRelayLicenseException {
        if (this.active != active) {
            this.active = active;
            setDirty();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#setDirty()
     */
    @Override
    public void setDirty() {
        // Both checks run before super.setDirty, so a failing assertion leaves the object
        // unmarked, although the calling setter has already assigned its field by then.
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
        Authority.getInstance().assertPermission(this, UBuildAction.AGENT_RELAY_MANAGE);

        super.setDirty();
    }

    /*
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
        Authority.getInstance().assertPermission(this, UBuildAction.AGENT_RELAY_MANAGE);
        super.delete();
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.security.AbstractSecuredPersistent#getResourceType()
     */
    @Override
    public SecurityResourceType getResourceType() {
        SecurityResourceType resourceType =
                UBuildResourceType.TYPE_AGENT_RELAY.getResourceType();
        return resourceType;
    }
}
