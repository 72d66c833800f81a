/*
 * Gives callers one shared entry point for loading Schedule objects through the unit of work
 * returned by UnitOfWork.getCurrent(), looked up afresh on every call. Lookups by id and of all
 * schedules go through the unit of work's restore and restoreAll. Lookups by name, by schedulable,
 * and the lazy load of a schedule's handle set are wrapped in delegate objects and run by
 * executeDelegate. Listener registration and stored or deleted notifications are forwarded to one
 * PersistentFactoryEventSupport owned by the instance.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * <p>Factory for restoring Schedule.</p>
 */
public class ScheduleFactory extends Factory implements PersistentFactoryEventSource {
/*==========================================================================*
 * SINGLETON
 *==========================================================================*/
    /**
     * Singleton instance of this class for default factory use.
     */
    private static ScheduleFactory instance = new ScheduleFactory();
    
    /**
     * Returns the only instance of ScheduleFactory.
     * @return The only instance of ScheduleFactory.
     */
    public static ScheduleFactory getInstance() {
        // The instance is created eagerly when the class loads, so all callers of getInstance
        // share one factory and one set of listeners.
        return instance;
    }
        
    /*==========================================================================*
     * INSTANCE
     *==========================================================================*/
    /**
     * Factory event support delegate.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);

    
    /**
     * Hidden constructor.
     */
    protected ScheduleFactory() {
    }
    
    /**
     * Restore the Schedule with the specified identity.
     * @param id The Schedule id.
     * @return The restored Schedule.
     * @throws PersistenceException
     */
    public Schedule restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Schedule result = scope.restore(Schedule.class, id);
        
        return result;
    }
    
    /**
     * Restores all instances of Schedule, sorted by name.
     *
     * @see com.torrotix.ubuild.persistence.UnitOfWork#restoreAll(java.lang.Class)
     */
    public Schedule[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Schedule[] result = null;
        Persistent[] temp = null;

        // restoreAll returns Persistent[], so the elements are copied into a Schedule[];
        // System.arraycopy throws ArrayStoreException if any element is not a Schedule.
        temp = scope.restoreAll(Schedule.class);
        
        result = new Schedule[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorts in place with Persistent.NameComparator, so the result order does not depend on
        // the order the unit of work returned.
        Arrays.sort(result, new Persistent.NameComparator());
                        
        return result;
    }
    
    /**
     * Restore the Schedule with the specified name.
     * @param name The name of the Schedule.
     * @return The restored Schedule.
     * @throws PersistenceException
     */
    public Schedule restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The delegate carries the Schedule class and the name; the unit of work runs it, and its
        // result is cast to Schedule.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Schedule.class, name);
        
        return (Schedule) scope.executeDelegate(delegate);
    }
    
    /**
     * Loads the schedule's handle set on demand and assigns it straight to the
     * schedulableHandleSet field, replacing any set already held there.
     */
    public void lazyRestoreSchedulableHandleSetForSchedule(Schedule schedule) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        RestoreSchedulableHandleSetForScheduleDelegate delegate = new RestoreSchedulableHandleSetForScheduleDelegate(
                new Handle(schedule));
        
        PersistentHashSet<Handle> set = (PersistentHashSet<Handle>) scope.executeDelegate(delegate);
        schedule.schedulableHandleSet = set;
    }
    
    public Schedule restoreForSchedulable(Schedulable schedulable) throws PersistenceException {
        Schedule result = null;
        
        // A schedulable without an id has no handle to look up, so null is returned without
        // running a delegate.
        if (schedulable.getId() != null) {
            result = restoreForSchedulable(new Handle(schedulable));
        }
        
        return result;
    }
    
    public Schedule restoreForSchedulable(Handle handle) throws PersistenceException {
        Schedule result = null;
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The handle identifies the schedulable by class and id, and the delegate's result is cast
        // to Schedule.
        RestoreForSchedulableDelegate delegate = new RestoreForSchedulableDelegate(handle);
        result = (Schedule) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /*==========================================================================*
     * PersistentFactoryEventSource implementation
     *==========================================================================*/
    /**
     * @see PersistentFactoryEventSource#addPersistentFactoryEventListener(PersistentFactoryEventListener)
     */
    @Override
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {        
        // Listener and fire calls all go through eventSupport, which was constructed with this
        // factory as its source.
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    /**
     * @see PersistentFactoryEventSource#removePersistentFactoryEventListener(PersistentFactoryEventListener)
     */
    @Override
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    /**
     * @see PersistentFactoryEventSource#firePersistentDeleted(Persistent)
     */
    @Override
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }

    /**
     * @see PersistentFactoryEventSource#firePersistentStored(Persistent)
     */
    @Override
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }

}
