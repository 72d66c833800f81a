package com.torrotix.ubuild.services.event;

import com.torrotix.ubuild.services.event.criteria.Criteria;

/**
 * EventFilter is a definition for objects which filter Events before sending them to {@link EventListener}s.
 */
public interface EventFilter {

    /**
     * The class of the event being filtered.
     * @return The class this instance is interested in listening to and filtering.
     */
    public Class getEventClass();
      
    /**
     *  Criteria uses to accept/reject particular events.
     */
    public Criteria[] getCriteria();
}
