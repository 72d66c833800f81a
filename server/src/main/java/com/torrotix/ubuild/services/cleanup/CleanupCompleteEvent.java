/*
 * Event for one finished cleanup run; the run's UUID is both the event source and the value
 * listeners compare through getId.
 */
package com.torrotix.ubuild.services.cleanup;

import java.util.EventObject;
import java.util.UUID;

public class CleanupCompleteEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    
    public CleanupCompleteEvent(UUID id) {
        super(id);
        
        this.id = id;
    }
    
    public UUID getId() {
        return id;
    }
}
