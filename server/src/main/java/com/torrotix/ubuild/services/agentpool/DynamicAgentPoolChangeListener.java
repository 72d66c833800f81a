/*
 * Handles dynamic agent pool change events: it reloads the changed pool through the event and asks
 * the DynamicAgentPoolService singleton to recompute that pool's cached endpoint list. After a
 * successful recompute it tells the lock manager, if one exists, that new resources may be
 * available. A failed cache update is logged and not rethrown, so event delivery is never
 * interrupted by it.
 */
package com.torrotix.ubuild.services.agentpool;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.services.agentpool.events.DynamicAgentPoolChangeEvent;
import com.torrotix.ubuild.services.lock.LockManagerService;

import org.apache.log4j.Logger;

public class DynamicAgentPoolChangeListener
    implements EventListener {

    private static final Logger log = Logger.getLogger(DynamicAgentPoolChangeListener.class);

    public DynamicAgentPoolChangeListener() {
        super();
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        return null;
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getEventTypes()
     */
    public String[] getEventTypes() {
        // Subscribes to a single event type, the name constant declared by
        // DynamicAgentPoolChangeEvent.
        return new String[] { DynamicAgentPoolChangeEvent.EVENT_NAME };
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#handleEvent(com.torrotix.air.services.event.Event)
     */
    public void handleEvent(Event event) {
        // Any other event type that reaches this method is ignored.
        if (event instanceof DynamicAgentPoolChangeEvent) {
            DynamicAgentPoolChangeEvent poolChangeEvent = (DynamicAgentPoolChangeEvent) event;
            DynamicAgentPool pool = poolChangeEvent.getAgentPool();
            try {
                DynamicAgentPoolService.getInstance().updateAgentPool(pool);

                // This step is reached only when updateAgentPool returned normally, because its
                // exception jumps straight to the catch block.
                LockManager lockManager = LockManagerService.getLockManager();
                if (lockManager != null) {
                    lockManager.notifyNewResourcesAvailable();
                }
            }
            catch(DynamicAgentPoolUpdateException e) {
                // The lock manager is not notified when the cache update fails.
                log.error(e.getMessage(), e);
            }
        }
    }

}
