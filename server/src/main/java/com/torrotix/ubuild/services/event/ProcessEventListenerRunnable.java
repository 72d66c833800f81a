package com.torrotix.ubuild.services.event;

import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.exception.ExceptionService;

import java.util.EventObject;

/**
 * The Runnable for processing each event by a listener.
 */
class ProcessEventListenerRunnable implements Runnable {
    
    // One listener for each Runnable.
    EventListener listener;
    EventObject event;
        
    
    ProcessEventListenerRunnable(EventListener listener, EventObject event) {
        this.listener = listener;
        this.event = event;
    }
    
    /**
     * Process an event for a listener
     */
    public void run() {
        // Exceptions are reported, not rethrown, so the pool thread and the other listeners are
        // unaffected. Errors still propagate.
        try {
            listener.handleEvent(event);
        }
        catch (Exception e) {
            ExceptionService.getInstance().handleSystemException(e);
        }
        finally {
            cleanupUnitOfWork();
        }
    }

    /**
     * Closes any unit of work the listener left current on this pooled thread, so the next task on
     * the thread does not inherit it.
     */
    protected void cleanupUnitOfWork() {
        // Ensure a closed UnitOfWork, if one exists
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork uow = UnitOfWork.getCurrent();
            uow.close();
        }
    }
}
