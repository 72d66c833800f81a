package com.torrotix.commons.services.event;

import com.torrotix.commons.services.event.criteria.Criteria;

/**
 * Receives the events of one type that meet all its criteria.
 */
public interface EventListener {

    void handleEvent(Event event);

    /**
     * @return the criteria an event must meet, or null for none
     */
    Criteria[] getCriteria();

    /**
     * @return the type of the events wanted
     */
    String getEventType();
}
