/*
 * Persistent schedule that fires every fixed number of minutes, anchored at a daily HH:MM start
 * time. Both setters check their input and throw UBuildException on bad values. The interval
 * adapter later reads the two values to build a repeating Quartz trigger. The trigger-name, group
 * and job-name helpers give the identifiers that adapter registers under, and getNextOccurrence
 * uses them to find the live trigger again.
 */
package com.torrotix.ubuild.domain.schedule.interval;

import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.schedule.Schedule;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class IntervalSchedule extends Schedule {
    private static Logger log = Logger.getLogger(IntervalSchedule.class);
    
    private static final long serialVersionUID = -3005722169363068702L;
    
    /**
     * Lower bound enforced by setBuildInterval, and also the starting value of buildInterval.
     */
    public static final int MIN_INTERVAL_TIME = 1; // minutes
    
    protected int buildInterval = MIN_INTERVAL_TIME; // minutes    
    /**
     * Null until set. The adapter dereferences it when computing the start date, so it must be set
     * before the schedule is adapted.
     */
    protected String startTime = null; // "HH:MM"

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    public IntervalSchedule() {
        return;
    }
    
    public IntervalSchedule(boolean isNew) {
        super(isNew);
        return;
    }
    
    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    public int getBuildInterval() {
        return buildInterval;
    }
    
    public void setBuildInterval(int buildInterval)
            throws UBuildException {
        setDirty();

        // Zero and negatives are rejected. There is no upper bound, e.g. 1440 means once a day.
        if (buildInterval < MIN_INTERVAL_TIME) {
            throw new UBuildException("Build Interval is invalid. " +
                    "It must be greater than or equal to " + MIN_INTERVAL_TIME);
        }
    
        this.buildInterval = buildInterval;
    }
    
    public String getStartTime() {
        return startTime;
    }
    
    /**
     * Accepts H:MM or HH:MM with optional spaces around each part, and stores the string exactly
     * as given. For example ' 9 : 05' parses to 9 and 5 and is kept with its spaces. Unlike
     * setBuildInterval, it marks the object dirty only after every check passes.
     */
    public void setStartTime(String startTime) throws UBuildException {
        int colonIndex = -1;
        int hours = -1;
        int minutes = -1;
        String hoursString = null;
        String minutesString = null;

        if (startTime != null) {
            colonIndex = startTime.indexOf(':');
            if (colonIndex != -1) {
                hoursString = StringUtils.trimToNull(startTime.substring(0, colonIndex));
                minutesString = StringUtils.trimToNull(startTime.substring(colonIndex + 1));
            }
            
            // Integer.parseInt throws NumberFormatException for null as well as for non-digits. A
            // missing part or text such as ab therefore leaves its number at -1, and the checks
            // below report it.
            try {
                hours = Integer.parseInt(hoursString);
                minutes = Integer.parseInt(minutesString);
            }
            catch (NumberFormatException e) {
            }
        }
        
        // check the parsing of hours and minutes
        if (colonIndex < 0) {
            // Null input also ends here, because colonIndex stays at -1.
            throw new UBuildException("Start time not understood (colon missing or in wrong place");
        }
        
        // For example 12: has a null minutes part after trimming.
        if ((hoursString == null) || (minutesString == null)) {
            throw new UBuildException("Start time not understood (unable to find hours or minutes)");
        }
        
        // Also catches parts that did not parse, which stay -1. 24:00 fails here, while 1:2:3
        // fails on minutes because 2:3 does not parse.
        if ((hours < 0) || (hours > 23)) {
            throw new UBuildException("Start time not understood (hours outside 0..23 range)");
        }
        
        if ((minutes < 0) || (minutes > 59)) {
            throw new UBuildException("Start time not understood (minutes outside 0..59 range)");
        }
    
        // set the new value
        setDirty();
        this.startTime = startTime;
    }
    
    @Override
    public String toString() {
        String result = getClass().getName() + " {";
        
        result += "\n  id:            " + getId();
        result += "\n  version:       " + getVer();
        result += "\n  name:          " + getName();
        result += "\n  description:   " + getDescription();
        result += "\n  buildInterval: " + getBuildInterval();
        result += "\n  startTime:     " + getStartTime();
        
        result += "\n}";
        
        return result;
    }

    /**
     * Must stay in step with the adapter, which registers the Quartz trigger under this name, e.g.
     * Hourly with id 7 gives Hourly-Trigger-7.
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
