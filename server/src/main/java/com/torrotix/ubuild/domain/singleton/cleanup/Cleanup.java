package com.torrotix.ubuild.domain.singleton.cleanup;

import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.schedule.Schedulable;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.singleton.Singleton;
import com.torrotix.ubuild.services.cleanup.CleanupService;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents the properties used to cleanup old data in the system
 */
public class Cleanup extends Singleton
implements Schedulable, Named {

    /*
     * Class Data
     */
    protected final static Logger log = Logger.getLogger(Cleanup.class);
    
    private static final long serialVersionUID = 1L;

    /** this value in the number of days to keep lockable resources indicates that all resources should be kept forever. */
    public final static int KEEP_FOREVER = -1;


    /*
     * Instance Data
     */
    // needs package access for the marshaller
    /**
     * the number of days to keep a lockable resource in the system, or -1 if it is to be kept forever.
     */
    int daysToKeepLockableResources = 30;
    

    /**
     * Construct.
     */
    Cleanup() {
        // Always built with isNew false, so getSchedule does a lookup even for an instance made by
        // CleanupXMLMarshaller.
        super(false);
    }


    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable#getSchedule()
     */
    @Override
    public Schedule getSchedule() {
        // A new object returns null without a query. A lookup failure surfaces as the unchecked
        // PersistenceRuntimeException.
        Schedule schedule = null;

        // Only bother if 'restored'
        if (!this.isNew()) {
            // Get the schedule
            try {
                schedule = ScheduleFactory.getInstance().restoreForSchedulable(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return schedule;
    }


    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable#setSchedule(com.torrotix.ubuild.domain.schedule.Schedule)
     */
    @Override
    public void setSchedule(Schedule schedule) {
        // Passing null detaches from the old schedule. Passing an equal schedule changes nothing
        // and does not mark the object dirty.
        Schedule oldSchedule = null;

        try {
            // A lookup failure surfaces as the unchecked PersistenceRuntimeException.
            oldSchedule = ScheduleFactory.getInstance().restoreForSchedulable(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        // If previously scheduled with different schedule
        if (oldSchedule != null && !oldSchedule.equals(schedule)) {
            // Mark as dirty
            this.setDirty();
            // Remove from the old schedule
            oldSchedule.removeSchedulable(this);
        }

        // If schedule is different from old schedule
        if (schedule != null && !schedule.equals(oldSchedule)) {
            // Mark as dirty
            this.setDirty();
            // Add to new schedule
            schedule.addSchedulable(this);
        }

    }


    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable#getDescription()
     */
    @Override
    public String getDescription() {
        return "Cleanup";
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.Named#getName()
     */
    @Override
    public String getName() {
        // The name is fixed, and setName ignores its argument.
        return "Cleanup";
    }


    @Override
    public String toString() {
        return getName();
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.Named#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        // No op
    }


    /**
     * Sets the number of days to keep all lockable resources.
     * @param daysToKeepLockableResources the number of days to keep all lockable resources or {@link #KEEP_FOREVER} if they should all be kept forever
     */
    public void setDaysToKeepLockableResources(int daysToKeepLockableResources) {
        // Accepts -1 or any positive count. For example, 0 and -2 both throw.
        if (daysToKeepLockableResources != KEEP_FOREVER && daysToKeepLockableResources <= 0) {
            throw new IllegalArgumentException("Days to keep lockable resources should be more than 0 or equal to -1 to keep forever.");
        }
        // Marks dirty only on a real change, so setting the current value again does not force a
        // store.
        if (this.daysToKeepLockableResources != daysToKeepLockableResources) {
            setDirty();
            this.daysToKeepLockableResources = daysToKeepLockableResources;
        }
    }


    /**
     * Retrieve the current number of days that lockable resources should be kept (or
     * {@link #KEEP_FOREVER} if they should all be kept forever)
     * @return the current setting
     */
    public int getDaysToKeepLockableResources() {
        return daysToKeepLockableResources;
    }


    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable#prepare(java.util.Map)
     */
    @Override
    public void prepare(Map context) {
        // no op
    }


    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable#run()
     */
    @Override
    public void run() {
        // Nothing runs while no schedule is attached. isActive queries the schedule on every call.
        if (isActive()) {
            CleanupService.getInstance().runCleanup(this);
        } else {
            log.info("Cleanup is inactive. Nothing to do.");
        }
    }
    
    
    /**
     * Active only while a schedule is set.
     */
    @Override
    public boolean isActive() {
        // Each call does a schedule lookup.
        return getSchedule() != null;
    }
}
