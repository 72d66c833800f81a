/*
 * Listens for agent status changes and tells the lock manager that new resources are available
 * when an agent's new status makes it usable.
 */
package com.torrotix.ubuild.services.lock;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.agent.AgentStatusChangeListener;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.criteria.Criteria;

public class LockManagerAgentStatusChangeListener extends AgentStatusChangeListener {

    public Criteria[] getCriteria() {
        return null;
    }
    
    public void statusChanged(AgentStatusChangeEvent event) {
        AgentStatus newStatus = event.getNewStatus();

        // All three must hold: configured, online and an acceptable version. Any other status
        // change is ignored.
        if (newStatus.isConfigured() && newStatus.isOnline() && newStatus.isAcceptableVersion()) {
            getLockManager().notifyNewResourcesAvailable();
        }
    }

    /**
     * Protected, so a subclass can supply a different manager.
     */
    protected LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }
    
    public String toString() {
        return "Lock Manager Listener";
    }

}
