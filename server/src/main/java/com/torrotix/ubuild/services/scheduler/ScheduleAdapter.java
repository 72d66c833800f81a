package com.torrotix.ubuild.services.scheduler;

import com.torrotix.commons.service.ClassServiceLoader;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.schedule.Schedule;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Base class for adapting a Schedule for a scheduling service
 */
public abstract class ScheduleAdapter {
    
    
    /**
     * Key under which a job's data must hold the schedule's Handle; QuartzJob reads it back from
     * this key and throws if the value is missing or is not a Handle.
     */
    public static final String SCHEDULE_HANDLE = "schedule-handle";
    
    
    /**
     * Quartz job that fires a Schedule. It carries only the Handle in its job data, and the
     * schedule is resolved each time the job fires.
     */
    public static class QuartzJob implements Job {
        
        
        private static final Logger log = Logger.getLogger(QuartzJob.class.getName());
        
        
        public void execute(JobExecutionContext context) throws JobExecutionException {
            try {
                log.debug("Scheduled job executing...");
                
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
                
                Object scheduleHandleObject = data.get(SCHEDULE_HANDLE);
                if (scheduleHandleObject == null) {
                    throw new NullPointerException("SCHEDULE_HANDLE object is null");
                }
                
                // The explicit check gives a named message instead of a bare cast failure.
                if (!(scheduleHandleObject instanceof Handle)) {
                    throw new ClassCastException("SCHEDULE_HANDLE object is not an instance of Handle");
                }
                
                Handle scheduleHandle = (Handle)scheduleHandleObject;
                
                // Runs on the Quartz worker thread and returns only after every schedulable has
                // run.
                ScheduleRunnable runner = new ScheduleRunnable(scheduleHandle);
                runner.run();
            }
            catch (RuntimeException e) {
                log.error("Scheduled job failed because of exception", e);
                throw e;
            }
        }
    }
    
    
    /**
     * Creates a new ScheduleAdapter for the specified Schedule.
     * @param schedule The Schedule that will be adapted
     * @throws UBuildException If there is a fatal construction error
     */
    public static ScheduleAdapter create(Schedule schedule) throws UBuildException {
        ScheduleAdapter result = null;
        
        // The implementation is looked up by the concrete Schedule class, so each Schedule subtype
        // needs its own ScheduleAdapter service.
        ClassServiceLoader loader = ClassServiceLoader.getInstance(schedule.getClass());
        if (loader == null) {
            throw new NullPointerException("unable to get ClassService loader for schedule");
        }
        
        Object service = loader.loadService(ScheduleAdapter.class);
        if (service == null) {
            throw new NullPointerException("unable to load ScheduleAdapter service");
        }
        
        if (!(service instanceof ScheduleAdapter)) {
            throw new ClassCastException("service is not a ScheduleAdapter");
        }
        
        result = (ScheduleAdapter)service;
        // Only wiring happens here; adapt() is not called, and Scheduler.add calls it next.
        result.setScheduler(Scheduler.getInstance());
        result.setSchedule(schedule);
        
        return result;
    }
    
    
    private Scheduler scheduler = null;
    private Handle scheduleHandle = null;
    
    
    /**
     * Sets the Scheduler service.
     * @param scheduler The Scheduler.
     */
    public void setScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }
        
        this.scheduler = scheduler;
    }
    
    
    /**
     * Gets the reference schedule.  This object may be out of date.
     * @return The Schedule object this adapter is currently adapting.
     */
    public Schedule getSchedule() {
        // Resolves the handle on every call. This throws NullPointerException if setSchedule was
        // never called.
        return (Schedule)scheduleHandle.dereference();
    }


    protected Handle getScheduleHandle() {
        return scheduleHandle;
    }

    
    protected Scheduler getScheduler() {
        return scheduler;
    }
    
    
    /**
     * Sets the reference schedule.  This object will eventually be stale - 
     * rely on adapt() to refresh your configuration.
     * @param schedule The Schedule object this adapter is adapting.
     */
    protected void setSchedule(Schedule schedule) {
        // Only a Handle is kept, not the Schedule itself, so getSchedule always goes through
        // dereference().
        Handle scheduleHandle = new Handle(schedule);
        this.scheduleHandle = scheduleHandle;
    }
    
    
    /**
     * Removes the scheduled task from the scheduler.
     */
    public abstract void unschedule();
    
    
    /**
     * Adapt the schedule into the scheduler.
     * @throws UBuildException If there is a fatal scheduling error
     */
    protected abstract void adapt() throws UBuildException;
}
