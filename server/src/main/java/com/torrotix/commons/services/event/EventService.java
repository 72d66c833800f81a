package com.torrotix.commons.services.event;

/**
 * Delivers events to the listeners registered for them.
 */
public interface EventService {

    void sendEvent(Event event);

    void registerEventListener(EventListener listener);

    void removeEventListener(EventListener listener);
}
