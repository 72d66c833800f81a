/*
 * Persistent schedule whose timing is a Quartz cron expression. setCronExpression checks each new
 * expression by building a throwaway Quartz CronTrigger. The trigger-name, group and job-name
 * helpers give the identifiers the cron adapter registers the job under. getNextOccurrence uses
 * the same identifiers to find the live trigger in the Quartz scheduler held by the scheduler
 * service.
 */
package com.torrotix.ubuild.domain.schedule.cron;

import com.torrotix.ubuild.domain.schedule.Schedule;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class CronExpressionSchedule extends Schedule {
    private static Logger log = Logger.getLogger(CronExpressionSchedule.class);
    
    private static final long serialVersionUID = -7870222130569306306L;
    /**
     * Null until set. The XML marshaller can also fill it by field injection, which skips the
     * check in setCronExpression.
     */
    protected String cronExpression = null;
    
    public CronExpressionSchedule() {
        super();
        return;
    }
    
    public CronExpressionSchedule(boolean isNew) {
        super(isNew);
        return;
    }
    
    public String getCronExpression() {
        return cronExpression;
    }
    
    public void setCronExpression(String cronExpression)
            throws InvalidCronExpressionException {
        setDirty();
        
        // set the new value
        this.cronExpression = cronExpression;
        
        // The trigger exists only to parse the expression and is never handed to a scheduler. Any
        // exception from building it or from asking for the next fire time after now is rewrapped
        // with its message.
        try {
            final String dummyName = "ValidateCronExpression";
            final String group = "DEFAULT";
            CronTrigger quartzTrigger =
                new CronTrigger(dummyName, group, cronExpression);
                
                quartzTrigger.getFireTimeAfter(new Date());
        }
        catch (Exception e) {
            throw new InvalidCronExpressionException(
                "Invalid Cron Expression - " + e.getMessage());
        }
    }
    
    @Override
    public String toString() {
        String result = getClass().getName() + " {";
        
        result += "\n  id:            " + getId();
        result += "\n  version:       " + getVer();
        result += "\n  name:          " + getName();
        result += "\n  description:   " + getDescription();
        result += "\n  cronExpression: " + getCronExpression();
        
        result += "\n}";
        
        return result;
    }
    
    /**
     * Joins the schedule name, a literal marker and the id, e.g. name Nightly with id 42 gives
     * Nightly-Trigger-42. The adapter registers under this name, so the lookup in
     * getNextOccurrence only works while both build it the same way.
     */
    protected String getTriggerName() {
        return getName() + "-Trigger-" + getId();
    }
    
    protected String getTriggerGroup() {
        return "DEFAULT";
    }
    
    protected String getJobName() {
        return getName() + "-Job-" + getId();
    }
    
    /**
     * Returns null both when no trigger with this name and group is registered and when the lookup
     * throws. Failures are only logged at debug level.
     */
    @Override
    public Date getNextOccurrence() {
        Date nextOccurrence = null;
        try {
            // get the scheduler implementation in the service and the trigger
            Scheduler quartzScheduler = (Scheduler) com.torrotix.ubuild.services.scheduler.Scheduler.getInstance().getImplementation();
            Trigger trigger = quartzScheduler.getTrigger(getTriggerName(), getTriggerGroup());
            // if the trigger exists, get the next fire time
            if (trigger != null) {
                nextOccurrence = trigger.getNextFireTime();
            }
        }
        catch (Exception e) {
            log.debug("Error occurred retrieving next occurrence of schedule", e);
        }
        
        return nextOccurrence;
    }
}
