package com.torrotix.air.services.event;

/**
 * Dispatches the events sent to it to the registered listeners.
 */
public interface EventService extends EventSender {

    public void registerEventListener(EventListener listener);

    public void removeEventListener(EventListener listener);
}
