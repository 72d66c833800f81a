/*
 * Delivers events synchronously. sendEvent builds the event's set of type names once: its type
 * property plus the simple and canonical names of its class chain. It then walks the listeners in
 * registration order and calls each one whose wanted types and criteria match. The copy-on-write
 * list lets listeners register or deregister during dispatch, while the running loop keeps its
 * snapshot.
 */
package com.torrotix.air.services.event;

import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Delivers each event in the sending thread, to every matching listener in registration
 * order. A listener that throws is logged and the others still get the event.
 */
public class SynchronousEventService implements EventService {

    private static final Logger log = Logger.getLogger(SynchronousEventService.class);

    /**
     * Iteration sees a snapshot taken when the loop starts; each add or remove copies the array,
     * which suits frequent sends and rare changes.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public void registerEventListener(EventListener listener) {
        // Duplicates are refused by equals, so one listener object receives each event at most
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        // Removing an unregistered listener is not an error; it is only logged.
        if (!listeners.remove(listener)) {
            log.warn("listener not found to deregister: " + listener);
        }
    }

    public void sendEvent(Event event) {
        if (event == null) {
            return;
        }
        Set<String> types = getTypes(event);
        for (EventListener listener : listeners) {
            try {
                // The try also covers accepts, so a listener whose getEventTypes or criteria throw
                // is logged and skipped like one whose handler throws.
                if (accepts(listener, types, event)) {
                    listener.handleEvent(event);
                }
            }
            catch (Exception e) {
                log.error("Listener " + listener + " failed on event " + event, e);
            }
        }
    }

    private boolean accepts(EventListener listener, Set<String> types, Event event) {
        String[] wanted = listener.getEventTypes();
        // A null type list accepts every event, while an empty array accepts none. The loop stops
        // at the first wanted type found.
        boolean typeMatches = wanted == null;
        for (int i = 0; !typeMatches && i < wanted.length; i++) {
            typeMatches = types.contains(wanted[i]);
        }
        return typeMatches && Criteria.matches(event, listener.getCriteria());
    }

    /**
     * @return the event's type property and the simple and canonical names of its class and
     *         superclasses
     */
    private Set<String> getTypes(Event event) {
        Set<String> result = new HashSet<String>();
        if (event.getEventType() != null) {
            result.add(event.getEventType());
        }
        // Stops before Object. For a plain Event with type property "X" the set is {"X", "Event",
        // "com.torrotix.air.services.event.Event"}. An anonymous subclass adds an empty simple
        // name and a null canonical name.
        for (Class<?> cls = event.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            result.add(cls.getSimpleName());
            result.add(cls.getCanonicalName());
        }
        return result;
    }
}
