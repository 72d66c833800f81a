package com.torrotix.ubuild.domain.schedule;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.Map;

/**
 * A Schedule holds these by Handle and lists only those whose isActive() is true. An inactive
 * schedulable stays attached but is neither returned, described, nor counted when deciding whether
 * the schedule can be deleted.
 */
public interface Schedulable
extends Runnable, Persistent {
    /**
     * Set the Schedule of this Schedulable.
     * @param schedule
     * @throws PersistenceException 
     */
    public void setSchedule(Schedule schedule)
    throws PersistenceException;
    
    
    /**
     * @return the Schedule for this Schedulable.
     * @throws PersistenceException 
     */
    public Schedule getSchedule()
    throws PersistenceException;
    
    
    /**
     * @return the description of this Schedulable.
     */
    public String getDescription();
    
    
    /**
     * Prepare and mutate the parameters based on the properties of this Schedulable.
     * @param parameters
     */
    public void prepare(Map parameters);
    
    
    /**
     * Returns true if this schedulable is considered active and should be fired via the scheduler.
     * @return true if this schedulable is considered active.
     */
    public boolean isActive();
}
