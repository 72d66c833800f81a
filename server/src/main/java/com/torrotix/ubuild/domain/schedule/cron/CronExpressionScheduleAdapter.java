/*
 * Registers a cron schedule with the Quartz scheduler behind the service's scheduler, and removes
 * it again. adapt derives the trigger and job names from the schedule, builds a CronTrigger and a
 * JobDetail whose data map carries the schedule's handle, and schedules them together. unschedule
 * removes the trigger by the remembered name and group. The scheduled flag, set only after Quartz
 * accepts the job, decides whether unschedule touches Quartz at all.
 */
package com.torrotix.ubuild.domain.schedule.cron;

import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.services.scheduler.ScheduleAdapter;
import com.torrotix.ubuild.services.scheduler.Scheduler;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class CronExpressionScheduleAdapter extends ScheduleAdapter {
    private final static Logger log =
            Logger.getLogger(CronExpressionScheduleAdapter.class.getName());

    static final long millisPerMinute = 60 * 1000;

    private String quartzTriggerName = null;
    private String quartzTriggerGroup = null;
    private String quartzJobName = null;
    private boolean scheduled = false;
    private CronTrigger quartzTrigger = null;

    /**
     * Synchronized with unschedule so the stored names and the scheduled flag change together. The
     * expression is parsed again here because a value injected by the XML marshaller has not gone
     * through the setter's check.
     */
    @Override
    public synchronized void adapt() throws UBuildException {
        Schedule schedule = getSchedule();
        CronExpressionSchedule cronSchedule = (CronExpressionSchedule) schedule;

        quartzTriggerName = cronSchedule.getTriggerName();
        quartzTriggerGroup = cronSchedule.getTriggerGroup();
        quartzJobName = cronSchedule.getJobName();

        Scheduler scheduler = getScheduler();
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }

        org.quartz.Scheduler quartzScheduler = (org.quartz.Scheduler)
                getScheduler().getImplementation();

        try {
            quartzTrigger = new CronTrigger(
                    quartzTriggerName, quartzTriggerGroup,
                    cronSchedule.getCronExpression());
        }
        catch (ParseException e) {
            throw new UBuildException("Invalid Cron Expression - " +
                    cronSchedule.getCronExpression(), e);
        }
        
        // The handle, not the schedule object itself, is stored under the key schedule-handle. Any
        // reader of this job data must use the same key.
        JobDataMap quartzData = new JobDataMap();
        Handle scheduleHandle = getScheduleHandle();
        quartzData.put("schedule-handle", scheduleHandle);

        JobDetail quartzDetail = new JobDetail(quartzJobName, quartzTriggerGroup, QuartzJob.class);
        quartzDetail.setJobDataMap(quartzData);
        
        try {
            quartzScheduler.scheduleJob(quartzDetail, quartzTrigger);
            // Set only after scheduleJob returns, so a failed attempt leaves the flag false and
            // unschedule does nothing.
            scheduled = true;
        }
        catch (SchedulerException e) {
            throw new UBuildException("Unable to schedule Quartz job", e);
        }
        catch (UnsupportedOperationException e) {
            throw new UBuildException("Unable to schedule Quartz job", e);
        }
    }

    /**
     * Calls Quartz only when adapt succeeded. A SchedulerException while unscheduling is
     * swallowed, and the flag is cleared in every case, so a second call does nothing.
     */
    @Override
    public synchronized void unschedule() {
        try {
            if (scheduled) {
                org.quartz.Scheduler quartzScheduler = (org.quartz.Scheduler)
                        getScheduler().getImplementation();
                quartzScheduler.unscheduleJob(quartzTriggerName, quartzTriggerGroup);
            }
        }
        catch (SchedulerException e) {
            // ignore it. not much we can do about.
        }
        finally {
            scheduled = false;
        }
    }
}
