package com.torrotix.ubuild.services.event;

import com.google.inject.Inject;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.exception.ExceptionService;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Service that dispatches events to listeners asynchronously
 */
public class EventService {

    /**
     * Generic Logger instance.
     */
    private static final Logger log = Logger.getLogger(EventService.class);
    
    /**
     * The minimum number of concurrent threads that are allowed to process events. 
     */
    public static final String MIN_THREADS_PROPERTY = EventService.class.getName()+".minThreads";
    /**
     * The work queue is unbounded, so the pool never grows past the core size. Threads above
     * minThreads are never started, and a maxThreads below minThreads makes the constructor throw
     * IllegalArgumentException.
     */
    public static final int MIN_THREADS_DEFAULT = 10;
    
    /**
     * The maximum number of concurrent threads that are allowed to process events. After
     * this number is reached subsequent tasks are queued. 
     */
    public static final String MAX_THREADS_PROPERTY = EventService.class.getName()+".maxThreads";
    public static final int MAX_THREADS_DEFAULT = 10;
    
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    @Inject
    private static EventService instance = new EventService();
    
    public static EventService getInstance() {
        return instance;
    }
    
    
/* Lifecycle */
    /**
     * Start the service if possible
     */
    public static void start() {
    }
    
    /**
     * Registered listeners keyed by event class.
     */
    protected final Map<Class<?>, Set<EventListener>> eventClass2listeners = new HashMap<Class<?>,Set<EventListener>>();
    protected final ReadWriteLock listenerRegistryLock = new ReentrantReadWriteLock();
    protected final Lock listenerRegistryWrite = listenerRegistryLock.writeLock();
    protected final Lock listenerRegistryRead = listenerRegistryLock.readLock();
    
    /**
     * The thread pool for receiving service events
     */
    protected final ThreadPoolExecutor executor;
    
    
    /**
     * Instantiates a new event service using the default or defined system properties 
     * for the pool size.
     */
    EventService() {
        
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        
        // The 60-second keep-alive applies only to threads above the core size. Daemon threads do
        // not keep the JVM alive.
        executor = new ThreadPoolExecutor(minThreads, maxThreads, 60L, 
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("EventService", NamedThreadFactory.ThreadMode.DAEMON));
    }
    
    private boolean isShutdown = false;
    
    
    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    /**
     * After this, executor.execute rejects new tasks with RejectedExecutionException, so sendEvent
     * throws. Listener tasks already queued still run.
     */
    public synchronized void shutdown() {
        isShutdown = true;
        executor.shutdown();
    }
    
    
    /**
     * Send an event to registered Listeners.
     * The event will be queued and processed asynchronously.
     * @param event The Event that will be sent.
     */
    public void sendEvent(EventObject event) {
        // Null events are dropped silently.
        if (event == null) { return; }

        // Create the processing runnables.
        ProcessEventRunnable runnable = new ProcessEventRunnable(this, event);
        
        // Send to executor
        addRunnable(runnable);
    }
    
    /**
     * Register a EventListener
     * @param listener The EventListener to register.
     */
    public void registerEventListener(EventListener listener) {
        // The listener is filed under the class getEventClass returns now. It must return the same
        // class when removed, or removal looks in the wrong set. Registering an equal listener
        // twice has no effect.
        listenerRegistryWrite.lock();
        try {
            Class<?> eventType = listener.getEventClass();
            Set<EventListener> listeners = eventClass2listeners.get(eventType);
            if (listeners == null) {
                listeners = new HashSet<EventListener>();
                eventClass2listeners.put(eventType, listeners);
            }
    
            listeners.add(listener);        
            
            // getListenerCount takes the read lock while the write lock is held. A
            // ReentrantReadWriteLock allows this for the same thread.
            log.debug("Added listener " + listener.getClass().getSimpleName() 
                    + " for " + listener.getEventClass().getSimpleName() 
                    + " (total " + getListenerCount() + " listeners registered)");
        }
        finally { 
            listenerRegistryWrite.unlock();
        }
    }
    
    /**
     * Unregister a EventListener; logs a warning if it was not registered.
     * @param listener The EventListener to unregister.
     */
    public void removeEventListener(EventListener listener) {
        listenerRegistryWrite.lock();
        try {
            Set<EventListener> listeners = eventClass2listeners.get(listener.getEventClass());
            if (listeners != null) {
                // The set stays in the map even when it becomes empty.
                if (!listeners.remove(listener)) {
                    log.warn("listener not found to deregister");
                }
                log.debug("Removed listener " + listener.getClass().getSimpleName() 
                        + " for " + listener.getEventClass().getSimpleName() 
                        + " (total " + getListenerCount() + " listeners registered)"); 
            }
            else {
                log.warn("listener not found to deregister");
            }
        }
        finally { 
            listenerRegistryWrite.unlock();
        }
    }
    
    public int getListenerCount() {
        int count = 0;
        listenerRegistryRead.lock();
        try {
            for (Set<EventListener> listeners: eventClass2listeners.values()) {
                if (listeners != null) {
                    count += listeners.size();
                }
            }
        }
        finally {
            listenerRegistryRead.unlock();
        }
        return count;
    }
    
    
    /**
     * Called during shutdown of the service. Shuts down the executor and logs
     * the listeners that are still registered.
     * @throws InterruptedException 
     */
    public void waitForShutdown() throws InterruptedException {
        // We log this out here to show the actual FULL listeners that are left registered.
        shutdown();
        // Does not await executor termination; queued tasks may still run after this returns.
        String message = getListenerCount() + " EventListeners left registered at shutdown";
        if (getListenerCount() > 0) {
            log.warn(message);
            if (log.isDebugEnabled()) {
                listenerRegistryRead.lock();
                try {
                for (Set<EventListener> listeners: eventClass2listeners.values()) {
                    if (listeners != null) {
                        for (EventListener el: listeners) {
                            String description = el.getClass().getSimpleName() + " for " + el.getEventClass().getSimpleName();
                            log.debug("Listener " + description);
                        }
                    }
                }
                }
                finally {
                    listenerRegistryRead.unlock();
                }
            }
        }
        else {
            log.debug(message);
        }
    }
    
    
    void addRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
    
    
    /**
     * Returns the listeners registered for the event's class or any superclass or interface whose
     * criteria accept the event source. The order is unspecified.
     */
    EventListener[] getListeners(EventObject eventObject) {
        
        Object eventSource = eventObject.getSource(); 
        
        /* Find all classes in the event super class hierarchy.
         * This ensures that if a listener is listening on EventObject it will
         * receive notice of all events. If it's listening on UserEvent it will only
         * receive events of that type. And listeners on specific classes (like ServiceStartupEvent)
         * will receive notification and on subclasses.*/
        List<Class<?>> eventClasses = new ArrayList<Class<?>>();
        eventClasses.add(eventObject.getClass());
        // The list grows while it is walked, and size() is re-read each pass, so appended types
        // are visited too. E.g. SerializableSourceEventObject yields
        // [SerializableSourceEventObject, EventObject, Object, Serializable]. A listener on Object
        // therefore gets every event.
        for (int i = 0; i < eventClasses.size(); ++i) {
            Class<?> eventClass = eventClasses.get(i);
            // Add its parents and interfaces to the back of the list
            if (eventClass != null) {
                Class<?> superClass = eventClass.getSuperclass(); 
                if (superClass != null) {
                    if (!eventClasses.contains(superClass)) {
                        eventClasses.add(superClass);
                    }
                }
                Class<?>[] interfazes = eventClass.getInterfaces(); 
                for (Class<?> interfaze : interfazes) {
                    if (!eventClasses.contains(interfaze)) {
                        eventClasses.add(interfaze);
                    }
                }
            }
        }
        
        if (log.isDebugEnabled()) { 
            log.debug("Processing event " + eventObject + " with superclases " + eventClasses);
        }
        
        // Find candidate listeners for the event.
        Set<EventListener> listenerSet = new HashSet<EventListener>();
        // Only the lookup holds the read lock. Criteria are checked outside it, so registration is
        // not blocked by slow matching.
        listenerRegistryRead.lock();
        try {
            for (Class<?> eventClass: eventClasses) {
                Set<EventListener> listeners = eventClass2listeners.get(eventClass);
                if (listeners != null) {
                    listenerSet.addAll(listeners);
                }
            }
        }
        finally {
            listenerRegistryRead.unlock();
        }
        // Remove any null listeners
        listenerSet.remove(null);
        if (log.isDebugEnabled()) { 
            log.debug("Found " + listenerSet.size() + " candidate listeners for event  " + eventObject);
        }
        // Match listeners to the event source.
        Iterator<EventListener> listenerItr = listenerSet.iterator();
        while (listenerItr.hasNext()) {
            EventListener listener = listenerItr.next();
            try {
                // A listener whose criteria throw is reported and skipped for this event only.
                boolean matches = listener != null && Criteria.matches(eventSource, listener.getCriteria());
                if (!matches) {
                    listenerItr.remove();
                }
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) { 
                    log.debug("Error matching listener " + listener + " to source  " + eventSource);
                }
                ExceptionService.getInstance().handleSystemException(e);
                listenerItr.remove();
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Matched " + listenerSet.size() + " listeners to event  " + eventObject);
        }
        
        return listenerSet.toArray( new EventListener[0] );
    }
}
