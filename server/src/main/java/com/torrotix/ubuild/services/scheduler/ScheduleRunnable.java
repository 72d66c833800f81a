/*
 * Performs one firing of a persistent schedule. Inside a system unit of work it dereferences the
 * schedule handle, prepares every Schedulable with one shared context map, and then runs them all
 * in the same order. QuartzJob creates a new instance for each trigger and calls run directly, so
 * the work happens on the Quartz worker thread.
 */
package com.torrotix.ubuild.services.scheduler;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.schedule.Schedulable;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runnable wrapper for running a Schedule (persistent Schedulable)
 */
class ScheduleRunnable implements Runnable {

    
    private static final Logger log = Logger.getLogger(ScheduleRunnable.class.getName());
    
    
    private Handle scheduleHandle;
    private boolean isFinished = false;
    
    
    protected ScheduleRunnable(Handle scheduleHandle) {
        this.scheduleHandle = scheduleHandle; 
    }
    
    
    protected void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }
    
    
    public boolean isFinished() {
        return isFinished;
    }


    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.createSystemUnitOfWork();
            
            // The handle is dereferenced only after the unit of work is open, so the lookup
            // happens inside that unit.
            Persistent handleObject = scheduleHandle.dereference();
            
            if (handleObject == null) {
                throw new NullPointerException("handle object is null");
            }
            
            if (!(handleObject instanceof Schedule)) {
                throw new ClassCastException("handle object is not a schedule");
            }
            
            Schedule schedule = (Schedule)handleObject;
            
            Schedulable[] schedulableArray = schedule.getSchedulableArray();
            if (schedulableArray == null) {
                throw new NullPointerException("schedulableArray is null");
            }
            
            log.info("Firing schedule '" + schedule + "' with " + schedulableArray.length + " scheduled items.");
            
            // Every prepare call finishes before any run call, so each Schedulable can use what
            // the others put into the shared context. With items A and B the order is A.prepare,
            // B.prepare, A.run, B.run. An empty array logs 0 items and does nothing.
            Map context = new HashMap();
            for (Schedulable schedulable : schedulableArray) {
                schedulable.prepare(context);
            }
            for (Schedulable schedulable : schedulableArray) {
                schedulable.run();
            }
            
        }
        catch (PersistenceException e) {
            log.error("Error in scheduled activity", e);
            // Only PersistenceException is wrapped. The null and cast failures above pass through
            // unchanged as runtime exceptions.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            // This runs on every outcome, so isFinished becomes true even when the firing fails.
            // The unit of work is closed only if it was created.
            setIsFinished(true);
            if (uow != null) {
                uow.close();
            }
        }
    }
}
