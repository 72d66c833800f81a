package com.torrotix.ubuild.services.scheduler;

import com.google.inject.Inject;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.persistence.UnitOfWorkClosingRunnable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * Scheduling service for scheduled activities triggered by scheduling events.
 */
public class Scheduler {
    

    private static final Logger log = Logger.getLogger(Scheduler.class.getName());
    
    /**
     * Shared Quartz group for all one-time events, so event names must be unique within it.
     */
    public static final String ONE_TIME_GROUP = "One-Time Event Group";

    /**
     * Filled by static injection, so getInstance() returns null until the injector has run.
     */
    @Inject
    private static Scheduler instance;
    
    public static Scheduler getInstance() {
        return instance;
    }
    
    /**
     * Job instance for one-time events. 
     */
    public static class OneTimeQuartzJob implements Job {
       
       private static final Logger log = Logger.getLogger(OneTimeQuartzJob.class.getName());
       
       /**
        * addOneTimeEvent stores the Runnable under this key, and execute reads it back.
        */
       private static final String RUNNABLE = "runnable";
       
       public void execute(JobExecutionContext context) throws JobExecutionException {
           if (context == null) {
               throw new NullPointerException("context is null");
           }
           
           JobDetail detail = context.getJobDetail();
           if (detail == null) {
               throw new NullPointerException("detail is null");
           }
           
           JobDataMap data = detail.getJobDataMap();
           if (data == null) {
               throw new NullPointerException("data is null");
           }
           
           Object runnableObject = data.get(RUNNABLE);
           if (runnableObject == null) {
               throw new NullPointerException("RUNNABLE object is null");
           }
           
           if (!(runnableObject instanceof Runnable)) {
               throw new ClassCastException("RUNNABLE object is not an instance of Runnable");
           }
           
           Runnable runnable = (Runnable)runnableObject;
           
           log.trace("Firing runnable: " + runnable);
           
           // Runs synchronously on the Quartz worker thread.
           UnitOfWorkClosingRunnable uowRunnable = new UnitOfWorkClosingRunnable(runnable);
           uowRunnable.run();
       }
    }
    
    
    private org.quartz.Scheduler quartzScheduler;
    /**
     * Holds one adapter per schedule id. It is guarded by this object's monitor: add() puts
     * entries and remove() takes them out.
     */
    private Map<Long, ScheduleAdapter> scheduleAdapterMap = new HashMap<Long, ScheduleAdapter>();
    
    @Inject
    public Scheduler(org.quartz.Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }
    
    
    /**
     * Gets the implementation object for debugging.
     * @return The implementation object for this Scheduling service.
     */
    public Object getImplementation() {
        return quartzScheduler;
    }
    
    
    /**
     * Adds a schedule to the scheduling service, or updates an existing one.
     * @param schedule The Schedule to be triggered.
     * @throws UBuildException If there is a fatal scheduling error
     */
    synchronized public void add(Schedule schedule) throws UBuildException {
        // error check
        if (schedule == null) {
            throw new NullPointerException("schedule is null");
        }
        
        // get the schedule id
        Long id = schedule.getId();
        if (id == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        // pause the scheduler for the update
        ScheduleAdapter oldAdapter = scheduleAdapterMap.get(id);
        // An existing adapter is unscheduled while Quartz is paused, so no trigger fires between
        // dropping the old adapter and adapting the new one.
        if (oldAdapter != null) {
            try {
                quartzScheduler.standby();
                oldAdapter.unschedule();
                scheduleAdapterMap.remove(id);
            }
            catch (SchedulerException e) {
                throw new UBuildException("error pausing scheduler", e);
            }
        }
        
        // make the new schedule adapter with the new schedule
        try {
            ScheduleAdapter adapter = ScheduleAdapter.create(schedule);
            // The new adapter goes into the map only after adapt() returns; if adapt() throws, the
            // exception propagates from here.
            adapter.adapt();
            scheduleAdapterMap.put(id, adapter);
        }
        finally {
            // restart the scheduler
            try {
                // Resumes Quartz after the pause above. A scheduler that is not paused is left as it
                // is.
                if (quartzScheduler.isInStandbyMode()) {
                    quartzScheduler.start();
                }
            }
            catch (SchedulerException e) {
                throw new UBuildException("error restarting scheduler");
            }
        }
    }

    
    /**
     * Adds a one-time event to the Scheduler
     * @param eventName The name for the event.
     * @param event The Runnable to execute at the given time.
     * @param time The time for the event to be triggered.
     * @throws UBuildException If there is an error scheduling the event.
     */
    synchronized public void addOneTimeEvent(String eventName, Runnable event, Date time) throws UBuildException {
        if ((eventName == null)) {
            throw new IllegalArgumentException("Event Name is required");
        }
        
        if ((event == null)) {
            throw new IllegalArgumentException("Event is required");
        }
        
        if ((time == null)) {
            throw new IllegalArgumentException("Event Time is required");
        }
        
        // The trigger fires once at the given time. The job and the trigger both use eventName
        // within ONE_TIME_GROUP.
        SimpleTrigger quartzTrigger = new SimpleTrigger(eventName, ONE_TIME_GROUP, time);
        JobDataMap quartzData = new JobDataMap();
        quartzData.put(OneTimeQuartzJob.RUNNABLE, event);
        JobDetail quartzDetail = new JobDetail(eventName, ONE_TIME_GROUP, OneTimeQuartzJob.class);
        quartzDetail.setJobDataMap(quartzData);
        
        try {
            try {
                // Pausing happens inside the try, so the finally block restarts Quartz whether
                // scheduling succeeds or fails.
                quartzScheduler.standby();
                quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
            }
            catch (ObjectAlreadyExistsException e) {
                // a job with this name exists already, so retry with a unique name
                String uniqueName = quartzDetail.getName() + " - " + System.currentTimeMillis();
                quartzDetail.setName(uniqueName);
                quartzTrigger.setName(uniqueName);
                // The first attempt bound the trigger to the old job name.
                quartzTrigger.setJobName(uniqueName);
                // "report" becomes "report - " plus the current millisecond count.
                // removeOneTimeEvent("report") will not match the renamed job.
                try {
                    quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
                }
                catch (SchedulerException ee) {
                    throw new UBuildException("Error scheduling one-time event", ee);
                }
            }
            catch (SchedulerException e) {
                throw new UBuildException("Error scheduling one-time event", e);
            }
        }
        finally {
            try {
                if (quartzScheduler.isInStandbyMode()) {
                    quartzScheduler.start();
                }
            }
            catch (SchedulerException e) {
                throw new UBuildException("error restarting scheduler");
            }
        }
    }

    
    /**
     * Remove a one-time event from the Scheduler
     * @param eventName The name of the event to remove
     * @throws UBuildException If there is an error removing the event.
     */
    synchronized public boolean removeOneTimeEvent(String eventName) throws UBuildException {
        // Returns true only if Quartz deleted a job with exactly this name in ONE_TIME_GROUP, and
        // false if there was none.
        boolean result;
        
        try {
            result = quartzScheduler.deleteJob(eventName, ONE_TIME_GROUP);
        }
        catch (SchedulerException e) {
            throw new UBuildException("Error removing one-time event", e);
        }
        
        return result;
    }

    
    /**
     * Removes a schedule from the scheduling service.
     * @param scheduleId The id of the schedule to remove
     */
    synchronized public void remove(Long scheduleId) {
        // error check
        if (scheduleId == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        // remove the schedule adapter from the map
        ScheduleAdapter adapter = scheduleAdapterMap.remove(scheduleId);
        
        // unschedule the schedule adapter
        if (adapter != null) {
            // An id that was never added, or was already removed, yields null and nothing else
            // happens.
            adapter.unschedule();
        }
    }
    
    
    /**
     * Indicates if a schedule is stored in this Scheduler.
     * @param schedule The Schedule to check for.
     * @return True if contained.
     */
    synchronized public boolean contains(Schedule schedule) {
        if (schedule == null) {
            throw new NullPointerException("schedule is null");
        }
        
        Long id = schedule.getId();
        if (id == null) {
            throw new NullPointerException("schedule id is null");
        }
        
        // Reflects only whether an adapter is held for the id, not the state of its Quartz
        // triggers.
        return scheduleAdapterMap.containsKey(id);
    }

    
    /**
     * Start the scheduler.
     */
    public void start() throws UBuildException {
        try {
            // go get the scheduled items and initialize them
            try {
                // Each active schedule is added on its own, and a failing one is logged and
                // skipped. If loading fails entirely, the loop is skipped, but Quartz is still
                // started.
                Schedule[] scheduleArray = ScheduleFactory.getInstance().restoreAll();
                for (int i = 0; i < scheduleArray.length; i++) {
                    Schedule schedule = scheduleArray[i];
                    if (schedule.isActive()) {
                        try {
                            add(schedule);
                        }
                        catch (Exception e) {
                            log.error("Unable to initialize schedule '" + scheduleArray[i].getName() + "'", e);
                        }
                    }
                }
            }
            catch (PersistenceException ex) {
                log.error("Unable to initialize schedules because an error occurred restoring them from persistence.", ex);
            }
            
            // Starts Quartz after registration, even if some or all schedules failed to load.
            quartzScheduler.start();
        }
        catch (SchedulerException e) {
            throw new UBuildException("Unable to start the Scheduler", e);
        }
    }
    
    /**
     * Quartz shutdown errors are swallowed, so this method never throws.
     */
    public void shutdown() {
        try {
            quartzScheduler.shutdown();
        }
        catch (SchedulerException e) {
            // ignored
        }
    }
}
