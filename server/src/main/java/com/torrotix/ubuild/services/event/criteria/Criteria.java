/*
 * Abstract predicate over arbitrary objects; the static helper ANDs an array of criteria against
 * one event.
 */
package com.torrotix.ubuild.services.event.criteria;

public abstract class Criteria {

    public abstract boolean matches(Object object);
    
    public static boolean matches(Object event, Criteria[] criteriaArray) {
        boolean matches = true;
        // A null or empty array matches, and the loop stops at the first criterion that rejects
        // the event.
        for (int i = 0; (criteriaArray != null) && (i < criteriaArray.length) && matches; i++) {
            Criteria criteria = criteriaArray[i];
            if (!criteria.matches(event)) {
                matches = false;
            }
        }
        
        return matches;
    }

}
