/*
 * Keeps a list of listeners for one Factory and tells each of them when a Persistent is stored or
 * deleted. Add and remove work on a synchronized list. Each fire method builds one event with the
 * factory as its source, copies the listeners into an array while holding the list's lock, and
 * then calls them outside the lock. A listener that throws is logged, and the rest still get the
 * event.
 */
package com.torrotix.ubuild.domain.persistent.events;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PersistentFactoryEventSupport implements PersistentFactoryEventSource {
    private static final Logger log =
        Logger.getLogger(PersistentFactoryEventSupport.class.getName());

    /**
     * Set once by the constructor, which rejects null, so every event built here has a non-null
     * source.
     */
    private Factory factory = null;
    
    /**
     * Duplicates are allowed: a listener added twice is called twice per event, and one remove
     * takes out only its first entry.
     */
    private List listenerList = Collections.synchronizedList(new ArrayList());
    
    /**
     * Constructor
     */
    public PersistentFactoryEventSupport(Factory factory) {
        super();
        if (factory == null) 
            throw new NullPointerException("factory is null");
        this.factory = factory;
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.events
     *      .PersistentFactoryEventSource
     *      .addPersistentFactoryEventListener(
     *       com.torrotix.ubuild.domain.persistent.events
     *       .PersistentFactoryEventListener)
     */
    public void addPersistentFactoryEventListener(
            PersistentFactoryEventListener listener) {
        // Null listeners are ignored here and in remove, so the dispatch loops never meet a null
        // entry.
        if (listener != null) {
            listenerList.add(listener);
            log.debug("Listener added: " + listener);
        }
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.events
     *      .PersistentFactoryEventSource
     *      .removePersistentFactoryEventListener(
     *       com.torrotix.ubuild.domain.persistent.events
     *       .PersistentFactoryEventListener)
     */
    public void removePersistentFactoryEventListener(
            PersistentFactoryEventListener listener) {
        if (listener != null) {
            listenerList.remove(listener);
            log.debug("Listener removed: " + listener);
        }
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.events
     *      .PersistentFactoryEventSource
     *      .firePersistentStored(
     *       com.torrotix.ubuild.domain.persistent.Persistent)
     */
    public void firePersistentStored(Persistent persistent) {
        if (persistent == null) throw new NullPointerException(
            "schedule is null");
        // fire the event
        PersistentFactoryEvent event =
            new PersistentFactoryEvent(this.factory, persistent);
        PersistentFactoryEventListener[] pfelArray = null;
        // Sizing and copying under the list's own lock keeps the array consistent with a
        // concurrent add or remove. Calling listeners after the lock is released lets a listener
        // add or remove listeners without blocking or disturbing this loop; such changes take
        // effect from the next event.
        synchronized (listenerList) {
            pfelArray = new PersistentFactoryEventListener[listenerList.size()];
            listenerList.toArray(pfelArray);
        }
        for (int i = 0; i < pfelArray.length; i++) {
            try {
                log.debug("Firing persistentStored event");
                pfelArray[i].persistentStored(event);
            } catch (Exception e) {
                log.error(
                    "listener threw exception on persistentStored event", e);
            }
        }
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.events
     *      .PersistentFactoryEventSource
     *      .firePersistentDeleted(
     *       com.torrotix.ubuild.domain.persistent.Persistent)
     */
    public void firePersistentDeleted(Persistent persistent) {
        if (persistent == null) 
            throw new NullPointerException("persistent is null");
        // fire the event
        PersistentFactoryEvent event =
            new PersistentFactoryEvent(this.factory, persistent);
        PersistentFactoryEventListener[] pfelArray = null;
        synchronized (listenerList) {
            pfelArray = new PersistentFactoryEventListener[listenerList.size()];
            listenerList.toArray(pfelArray);
        }
        for (int i = 0; i < pfelArray.length; i++) {
            try {
                log.debug("Firing persistentDeleted event");
                pfelArray[i].persistentDeleted(event);
            } catch (Exception e) {
                log.error(
                    "listener threw exception on"
                    + " persistentDeleted event", e);
            }
        }
    }
    
    
    /**
     * Have listeners been added
     */
    public boolean hasListeners() {
        return !listenerList.isEmpty();
    }
}
