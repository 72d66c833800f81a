/*
 * Keeps one process-wide NotificationService that attaches notification listeners to an event
 * service and gives each listener the email spool manager. Both initialize and initializeDisabled
 * unregister the current instance's listeners before replacing it, so listeners of the old
 * instance are detached from its event service. A disabled instance has no event service:
 * sendEvent does nothing for it, and registering a listener on it throws.
 */
package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventService;
import com.torrotix.integration.origami.commons.util.Check;

import java.util.ArrayList;
import java.util.List;

public class 
NotificationService {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * The instance.
     */
    private static NotificationService instance = new NotificationService();
    
    /**
     * Gets the instance
     */
    public static NotificationService 
    getInstance() {
        return instance;
    }
    
    /**
     * Replaces the instance with one using the given event service and spool manager.
     */
    public static NotificationService 
    initialize(EventService eventService, EmailSpoolManager spoolManager) {
        // Listeners are removed from the old instance's event service first. They are not carried
        // over to the new instance and must be registered again.
        instance.removeAllListeners();
        instance = new NotificationService(eventService, spoolManager);
        
        return instance;
    }
    
    /**
     * Creates a disabled instance.
     */
    public static NotificationService
    initializeDisabled() {
        instance.removeAllListeners();
        instance = new NotificationService();
        
        return instance;
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The event bus.
     */
    private EventService eventService;
    
    /**
     * The spool manager.
     */
    private EmailSpoolManager spoolManager;
    
    /**
     * List of registered event listeners.
     */
    private List<NotificationEventListener> listeners = 
            new ArrayList<NotificationEventListener>();
    
    //----------------------------------------------------------------------------------------------
    private 
    NotificationService() {
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Unregisters all listeners from the event service.
     */
    private void 
    removeAllListeners() {
        // A disabled instance has no event service, so there is nothing to unregister.
        if (eventService != null) {
            for (NotificationEventListener listener : listeners) {
                eventService.removeEventListener(listener);
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private 
    NotificationService(EventService eventService, EmailSpoolManager spoolManager) {
        // Both arguments pass through Check.nonNull before they are stored.
        Check.nonNull(eventService, "event service");
        Check.nonNull(spoolManager, "spool manager");
        
        this.eventService = eventService;
        this.spoolManager = spoolManager;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Registers an event listener.
     * 
     * @param       listener  The listener.
     */
    public void 
    registerEventListener(NotificationEventListener listener) {
        if (eventService == null) {
            throw new RuntimeException("Cannot add event listeners to an "
                    + "uninitialized notification service.");
        }
        
        // The spool manager is set before the event service registration, so the listener already
        // holds it when an event can first reach it.
        listeners.add(listener);
        listener.setSpoolManager(spoolManager);
        eventService.registerEventListener(listener);
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Sends an event, if the service is enabled.
     * 
     * @param       event  The event.
     */
    public void 
    sendEvent(Event event) {
        // Events sent while the service is disabled are dropped silently.
        if (eventService != null) {
            eventService.sendEvent(event);
        }
    }
}
