package com.torrotix.ubuild.services.agent.events;

import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.services.agent.AgentStatus;

/**
 * An AgentEvent which occurs when the status of a Agent on the system model changes.
 */
public final class AgentStatusChangeEvent
    extends AgentEvent
    implements NotificationEvent {
    
    /**
     * UID for the Serializable class.
     */
    private static final long serialVersionUID = -4184584619466425929L;
    
    /**
     * The old status.
     */
    private AgentStatus oldStatus = null;
    
    
    /**
     * The new status.
     */
    private AgentStatus newStatus = null;
    
    
    /**
     * Constructor.
     * @param endpointId The endpoint of the agent that changed. 
     * @param oldStatus The old status.
     * @param newStatus The new status.
     */
    public AgentStatusChangeEvent(String endpointId, AgentStatus oldStatus, AgentStatus newStatus) {
        // Either status may be null; nothing here checks them.
        super(endpointId);
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }
    
    
    /**
     * @return The old status.
     */
    public AgentStatus getOldStatus() {
        return oldStatus;
    }
    
    
    /**
     * @return The new status.
     */
    public AgentStatus getNewStatus() {
        return newStatus;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NotificationScheme getNotificationScheme() {
        // Reads the scheme name from the agentNotificationSchemeName system property on every
        // call, defaulting to "agent".
        try {
            return NotificationSchemeFactory.getInstance().
                restoreForName(System.getProperty("agentNotificationSchemeName", "agent"));
        }
        catch (PersistenceException e) {
            // Lookup failures are rethrown unchecked so callers need not handle
            // PersistenceException.
            throw new PersistenceRuntimeException(e);
        }
    }
}
