package com.torrotix.air.services.event;

/**
 * Something events can be sent to.
 */
public interface EventSender {

    public void sendEvent(Event event);
}
