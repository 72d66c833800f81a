/*
 * Registers an interval schedule with Quartz as a SimpleTrigger that repeats indefinitely, and
 * removes it again. adapt derives names from the schedule, computes a start date from the daily
 * start time and the interval, and schedules a JobDetail whose data map carries the schedule
 * handle. unschedule removes the trigger by the remembered name and group, but only when the
 * scheduled flag shows that adapt succeeded.
 */
package com.torrotix.ubuild.domain.schedule.interval;

import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.services.scheduler.ScheduleAdapter;
import com.torrotix.ubuild.services.scheduler.Scheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

public class IntervalScheduleAdapter extends ScheduleAdapter {
    private final static Logger log =
            Logger.getLogger(IntervalScheduleAdapter.class.getName());

    static final long millisPerMinute = 60 * 1000;

    private String quartzTriggerName = null;
    private String quartzTriggerGroup = null;
    private String quartzJobName = null;
    private boolean scheduled = false;
    private SimpleTrigger quartzTrigger = null;

    @Override
    public synchronized void adapt() throws UBuildException {
        Schedule schedule = getSchedule();
        IntervalSchedule intervalSchedule = (IntervalSchedule) schedule;

        quartzTriggerName = intervalSchedule.getTriggerName();
        quartzTriggerGroup = intervalSchedule.getTriggerGroup();
        quartzJobName = intervalSchedule.getJobName();

        Scheduler scheduler = getScheduler();
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }

        org.quartz.Scheduler quartzScheduler = (org.quartz.Scheduler)
                getScheduler().getImplementation();

        Date startDate = getStartDate(intervalSchedule);
        // The int interval is multiplied by a long, so the product is computed in long arithmetic,
        // e.g. 15 minutes gives 900000 ms.
        long repeatInterval = intervalSchedule.getBuildInterval() * millisPerMinute;

        // A null end time together with REPEAT_INDEFINITELY keeps the trigger firing until it is
        // unscheduled.
        quartzTrigger = new SimpleTrigger(
                quartzTriggerName, quartzTriggerGroup,
                startDate, null, SimpleTrigger.REPEAT_INDEFINITELY, repeatInterval);

        JobDataMap quartzData = new JobDataMap();
        Handle scheduleHandle = getScheduleHandle();
        quartzData.put("schedule-handle", scheduleHandle);

        JobDetail quartzDetail = new JobDetail(quartzJobName, quartzTriggerGroup, QuartzJob.class);
        quartzDetail.setJobDataMap(quartzData);
        
        try {
            quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
            // Set only after Quartz accepts the job, so a failure leaves unschedule with nothing
            // to remove.
            scheduled = true;
        }
        catch (SchedulerException e) {
            throw new UBuildException("Unable to schedule Quartz job", e);
        }
    }

    /**
     * Errors from Quartz are swallowed and the flag is always cleared, so a repeated call does
     * nothing.
     */
    @Override
    public synchronized void unschedule() {
        try {
            if (scheduled) {
                org.quartz.Scheduler quartzScheduler = (org.quartz.Scheduler) getScheduler().getImplementation();
                quartzScheduler.unscheduleJob(quartzTriggerName, quartzTriggerGroup);
            }
        }
        catch (SchedulerException e) {
            // ignore it. not much we can do about
        }
        finally {
            scheduled = false;
        }
    }

    /**
     * Builds today's date in the default time zone at the start time, with seconds and
     * milliseconds zeroed. It then moves back one whole interval at a time until the date is no
     * longer after now. E.g. at 10:20 with start 14:00 and interval 60 it steps through 13:00,
     * 12:00, 11:00 and 10:00 and returns 10:00. A start of 08:00 is already past and is returned
     * unchanged. Parsing relies on setStartTime having checked the value: a null start time fails
     * at indexOf, and bad digits throw NumberFormatException.
     */
    private Date getStartDate(IntervalSchedule intervalSchedule)
            throws UBuildException {
        Date result = null;

        GregorianCalendar calendar = new GregorianCalendar();

        String startTime = intervalSchedule.getStartTime();
        int colonIndex = startTime.indexOf(':');
        if (colonIndex == -1) {
            throw new UBuildException("interval start time is invalid");
        }

        String hourString = startTime.substring(0, colonIndex).trim();
        String minuteString = startTime.substring(colonIndex + 1).trim();

        int hours = Integer.parseInt(hourString);
        int minutes = Integer.parseInt(minuteString);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // step back by whole intervals until the start is not in the future
        while (new GregorianCalendar().before(calendar)) {
            // Now is re-read on each pass. With a 1-minute interval, a start of 23:59 just after
            // midnight takes 1439 passes.
            calendar.add(Calendar.MINUTE, - intervalSchedule.getBuildInterval());
        }

        result = calendar.getTime();

        return result;
    }
}
