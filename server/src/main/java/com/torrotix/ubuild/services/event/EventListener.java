package com.torrotix.ubuild.services.event;

import java.util.EventObject;

/**
 * EventListener is an interface for listeners
 */
public interface EventListener extends EventFilter {

    /**
     * Handle event from a sender.
     * @param event The event to handle.
     */
    public void handleEvent(EventObject event);

}
