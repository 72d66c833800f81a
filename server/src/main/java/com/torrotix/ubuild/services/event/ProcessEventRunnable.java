package com.torrotix.ubuild.services.event;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.exception.ExceptionService;

import java.util.EventObject;

/**
 * The task for processing each incoming event and generate several new runnables to process
 * each event for each listener.
 */
class ProcessEventRunnable implements Runnable {
    
    private final EventService service;
    
    private final EventObject event;
    
    
    ProcessEventRunnable(EventService service, EventObject event) {
        this.service = service;
        this.event = event;
    }

    /**
     * Run the process event task.
     */
    public void run() {
        // Pool threads are reused, so the original name is restored in finally.
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        UnitOfWork uow = null;
        try {
            EventService service = getEventService();
            // Events queued before shutdown are dropped here.
            if (service.isShutdown()) { return; }
            
            // A system unit of work stays open while listeners are looked up and criteria checked.
            // It is closed in finally even on failure.
            uow = createUnitOfWork();
            thread.setName(threadName + ": " + event);
            EventListener[] listeners = service.getListeners(getEvent());
            for (EventListener listener: listeners) {
                // Checked again per listener, so remaining listeners are skipped once shutdown
                // begins and the executor is not asked to take them.
                if (service.isShutdown()) { return; }
                ProcessEventListenerRunnable runnable = new ProcessEventListenerRunnable(listener, getEvent());
                // Each listener runs as its own task on the same pool, so a slow listener does not
                // delay the others. Those tasks do not run inside this unit of work.
                service.addRunnable(runnable);
            }
        }
        
        catch (Exception e) {
            ExceptionService.getInstance().handleSystemException(e);
        }
        
        finally {
            closeUnitOfWork(uow);
            thread.setName(threadName);
        }
    }
    
    /**
     * The event service that was passed to the constructor.
     */
    protected EventService getEventService() {
        return service;
    }
    
    /**
     * Create a new system unit of work.
     * @throws PersistenceException
     * @return A new system unit of work.
     */
    protected UnitOfWork createUnitOfWork() throws PersistenceException {
        return UnitOfWork.createSystemUnitOfWork();
    }
    
    /**
     * Close the unit of work
     * @param uow The unit of work to close.
     */
    protected void closeUnitOfWork(UnitOfWork uow) {
        if (uow != null) {
            uow.close();
        }
    }

    EventObject getEvent() {
        return event;
    }
}
