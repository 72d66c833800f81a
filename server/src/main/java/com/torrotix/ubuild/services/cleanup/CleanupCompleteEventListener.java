/*
 * Lets one thread block until a CleanupCompleteEvent carrying a given id arrives. The event
 * service calls handleEvent, which ignores events for other ids; a match sets completed and wakes
 * waiters under this object's monitor. Because completed never resets, waitForCompletion returns
 * at once if the event arrived before the wait began.
 */
package com.torrotix.ubuild.services.cleanup;

import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;
import java.util.UUID;

public class CleanupCompleteEventListener implements EventListener {

    private final UUID cleanupId;
    
    boolean completed = false;
    
    public CleanupCompleteEventListener(UUID cleanupId) {
        this.cleanupId = cleanupId;
    }
    
    @Override
    public Class getEventClass() {
        return CleanupCompleteEvent.class;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public void handleEvent(EventObject event) {
        CleanupCompleteEvent cleanupCompleteEvent = (CleanupCompleteEvent) event;
        if (cleanupId.equals(cleanupCompleteEvent.getId())) {
            complete();
        }
    }
    
    private synchronized void complete() {
        this.completed = true;
        notifyAll();
    }
    
    public synchronized void waitForCompletion() throws InterruptedException {
        // The loop re-checks the flag after each wake-up, so a spurious wake-up does not end the
        // wait early.
        while (!completed) {
            wait();
        }
    }
}
