/*
 * Base for persisted schedules that have a name, a description, an active flag and a set of
 * handles to the schedulables that use them; subclasses supply getNextOccurrence. The handle set
 * is loaded lazily: every method that reads or changes it first calls initScheduledHandleSet,
 * which creates an empty set for a new schedule or asks the schedule factory to restore it for a
 * stored one. Mutators mark the object dirty before changing state. The store and delete hooks
 * send a distributed JSON event carrying the schedule id. Deletion is refused while any active
 * schedulable still references the schedule.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public abstract class Schedule
extends AbstractPersistent
implements LifecycleStoreRestore, LifecycleDelete {
    /*
     * Logging
     */
    private final static Logger log = Logger.getLogger(Schedule.class);

    
    /*
     * Data 
     */
    private static final long serialVersionUID = -2056088522081434322L;

    public static final String INTERFACE_NAME = "Schedule";
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "ScheduleStored";
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "ScheduleDeleted";
    
    
    private String name = null;
    private String description = null;
    private boolean isActive = true;
    /**
     * Null until first needed; every reader calls initScheduledHandleSet before touching it.
     */
    protected Set<Handle> schedulableHandleSet = null;

    
    /*
     * Constructors
     */
    public Schedule() {
        // A schedule built without arguments counts as new, so its handle set starts empty and is
        // not restored.
        this(true);
    }

    
    public Schedule(boolean isNew) {
        super(isNew);
    }
    
    
    /*
     * Methods
     */
    public void setName(String name) {
        setDirty();
        this.name = name;
    }
    
    
    @Override
    public String getName() {
        return name;
    }
    
    
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }
    
    
    public String getDescription() {
        return description;
    }


    public void setActive(boolean isActive) {
        // Only a real change marks the object dirty, so setting the current value again leaves it
        // clean.
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }
    
    
    public boolean isActive() {
        return isActive;
    }
    
    
    protected void initScheduledHandleSet() {
        if (schedulableHandleSet == null) {
            // A new schedule has nothing stored yet, so an empty persistent set is created and
            // storage is not queried.
            if (isNew()) {
                schedulableHandleSet = new PersistentHashSet<Handle>();
            }
            else {
                try {
                    ScheduleFactory.getInstance().lazyRestoreSchedulableHandleSetForSchedule(this);
                }
                catch (PersistenceException e) {
                    // The checked exception is wrapped, so callers not declared to throw
                    // PersistenceException can still use this method.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    /**
     * Add a Schedulable.
     * 
     * @param schedulable
     */
    public void addSchedulable(Schedulable schedulable) {
        if (schedulable == null) {
            throw new NullPointerException("schedulable is null");
        }
        
        initScheduledHandleSet();
        // Dirty is set even if the handle was already in the set.
        setDirty();
        
        Handle schedulableHandle = new Handle(schedulable);
        schedulableHandleSet.add(schedulableHandle);
    }
    
    
    /**
     * Add a Schedulable by its handle.
     * 
     * @param schedulableHandle
     */
    public void addSchedulableHandle(Handle schedulableHandle) {
        if (schedulableHandle == null) {
            throw new NullPointerException("schedulable is null");
        }
        
        initScheduledHandleSet();
        setDirty();
        
        schedulableHandleSet.add(schedulableHandle);
    }


    /**
     * Check whether this Schedule is associated with the given schedulable.
     * 
     * @param schedulable
     * @return true if this Schedule is associated with the given schedulable.
     */
    public boolean containsSchedulable(Schedulable schedulable) {
        if (schedulable == null) {
            throw new NullPointerException("trigger is null");
        }
        
        initScheduledHandleSet();
        
        // A fresh Handle is built for the lookup, so membership depends on Handle equality and not
        // on object identity.
        return schedulableHandleSet.contains(new Handle(schedulable));
    }


    /**
     * Remove a Schedulable.
     * 
     * @param schedulable
     */
    public void removeSchedulable(Schedulable schedulable) {
        if (schedulable == null) {
            throw new NullPointerException("schedulable is null");
        }
        
        initScheduledHandleSet();
        setDirty();
        
        // Removing a schedulable that is not in the set changes nothing in it, but the schedule is
        // still marked dirty.
        schedulableHandleSet.remove(new Handle(schedulable));
    }


    /**
     * @return the active schedulables of this Schedule
     */
    public Schedulable[] getSchedulableArray() {
        initScheduledHandleSet();
        
        List<Schedulable> resultList = new ArrayList<Schedulable>();
        
        Iterator<Handle> itr = schedulableHandleSet.iterator();
        while (itr.hasNext()) {
            Handle schedulableHandle = itr.next();
            // Handles that dereference to null, and inactive schedulables, are left out, so the
            // array can be shorter than the handle set.
            Schedulable schedulable = (Schedulable) schedulableHandle.dereference();
            if ((schedulable != null) && (schedulable.isActive())) {
                resultList.add(schedulable);
            }
        }
        
        Schedulable[] result = new Schedulable[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    

    /**
     * @return concatenated descriptions of active schedulables in the list
     */
    public String getSchedulablesDescription() {
        initScheduledHandleSet();
        
        StringBuilder sb = new StringBuilder();
        
        boolean needsSeparator = false;
        Iterator<Handle> itr = schedulableHandleSet.iterator();
        while (itr.hasNext()) {
            Handle schedulableHandle = itr.next();
            Schedulable schedulable = (Schedulable) schedulableHandle.dereference();
            if ((schedulable != null) && (schedulable.isActive())) {
                String description = schedulable.getDescription();
                if (description != null) {
                    // The separator goes before each description after the first, so skipped
                    // entries leave no stray commas; descriptions A, null, B give "A, B".
                    if (needsSeparator) {
                        sb.append(", ");
                    }
                    sb.append(description);
                    needsSeparator = true;
                }
            }
        }
        
        // When no active schedulable has a description, a translated placeholder is returned in
        // place of an empty string.
        if (sb.length() == 0) {
            sb.append(TranslateMessage.translate("ScheduleNothingScheduled"));
        }
        
        return sb.toString();
    }
    
    
    @Override
    public void delete() {
        // Only active schedulables block deletion; a schedule referenced only by inactive ones can
        // be deleted.
        if (getSchedulableArray().length > 0) {
            throw new UnableToDeleteException(TranslateMessage.translate("ScheduleInUseByTriggerError"));
        }
        
        super.delete();
    }
    
    
    /**
     * @return the next occurrence of this Schedule
     */
    abstract public Date getNextOccurrence();


    @Override
    public void postRestore() {
    }


    @Override
    public void postStore() {
        // Broadcasts a ScheduleStored event with this schedule's id.
        sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_STORED);
    }


    @Override
    public void preStore() {
    }


    @Override
    public void postDelete() {
        // Broadcasts a ScheduleDeleted event with this schedule's id.
        sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_DELETED);
    }


    @Override
    public void preDelete() {
    }

    
    /**
     * Any exception, from building the JSON or from sending, is logged and not rethrown, so the
     * calling hook always returns normally.
     */
    private void sendDistributedEvent(String eventType) {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", eventType);
            json.put("scheduleId", getId());
            
            Event event = new Event(json);
            
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to send event for Schedule change.");
        }
    }
}
