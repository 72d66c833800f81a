package com.torrotix.air.services.event;

import com.torrotix.ubuild.services.event.criteria.Criteria;

/**
 * Receives the events of the types it names whose criteria all match.
 */
public interface EventListener {

    /**
     * @return criteria the event must all match, or null for none
     */
    public Criteria[] getCriteria();

    /**
     * @return the event types received (see {@link Event}), or null for every event
     */
    public String[] getEventTypes();

    public void handleEvent(Event event);
}
