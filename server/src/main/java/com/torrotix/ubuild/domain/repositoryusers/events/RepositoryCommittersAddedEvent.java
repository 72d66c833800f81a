/*
 * Carries a list of committer names as the event source, so a listener gets the list back by
 * casting getSource().
 */
package com.torrotix.ubuild.domain.repositoryusers.events;

import java.util.EventObject;
import java.util.List;

public class RepositoryCommittersAddedEvent 
extends EventObject {
    /*
     * Data 
     */
    private static final long serialVersionUID = 1L;
   
    /**
     * EVENT_NAME for this Event
     */
    public static final String EVENT_NAME = "RepositoryCommittersAddedEvent";

    
    /*
     * JSON Constants 
     */
    public static final String TYPE_PROPERTY_NAME = "event_type_name";


    /*
     * Constructors 
     */
    public RepositoryCommittersAddedEvent(List<String> committers) {
        // EventObject rejects a null source with IllegalArgumentException, so the committer list
        // must not be null.
        super(committers);
    }
}
