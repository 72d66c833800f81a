/*
 * Carries a stored or deleted Persistent to listeners. The Factory that raised the event is the
 * EventObject source, and the Persistent is held alongside it.
 */
package com.torrotix.ubuild.domain.persistent.events;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.EventObject;

public class PersistentFactoryEvent extends EventObject {
    private static final long serialVersionUID = 5803734917375979469L;
    
    private Persistent persistent = null;

    
    /**
     * Constructor
     */
    public PersistentFactoryEvent(Factory source, Persistent persistent) {
        super(source);
        this.persistent = persistent;
    }
    
    /**
     * Returns the Persistent
     */
    public Persistent getPersistent() {
        return persistent;
    }
}
