package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

/**
 * A condition on an event.
 */
public abstract class Criteria {

    public abstract boolean matches(Event event);

    /**
     * @return whether the event meets all the criteria (true for none)
     */
    public static boolean matches(Event event, Criteria[] criteriaArray) {
        if (criteriaArray != null) {
            for (Criteria criteria : criteriaArray) {
                if (!criteria.matches(event)) {
                    return false;
                }
            }
        }
        return true;
    }
}
