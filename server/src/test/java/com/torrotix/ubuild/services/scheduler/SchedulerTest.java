/*
 * Builds a Quartz scheduler with one worker thread and an in-memory job store before each test,
 * wraps it in the service's Scheduler and shuts it down after the test. The test adds two one-time
 * events under the same name and reads Quartz's one-time group to check that both were kept.
 */
package com.torrotix.ubuild.services.scheduler;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the scheduling service on a Quartz scheduler with the server's in-memory job store.
 */
public class SchedulerTest {
    private org.quartz.Scheduler quartz;
    private Scheduler scheduler;

    @Before
    public void startQuartz() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "SchedulerTest");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // One worker thread is enough here, since both events are set an hour ahead and do not
        // fire during the test.
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        quartz = new StdSchedulerFactory(properties).getScheduler();
        quartz.start();
        scheduler = new Scheduler(quartz);
    }

    @After
    public void stopQuartz() throws Exception {
        quartz.shutdown();
    }

    @Test
    public void aOneTimeEventWhoseNameIsScheduledIsAddedUnderAUniqueName() throws Exception {
        Runnable event = new Runnable() {
            public void run() {
            }
        };
        Date inAnHour = new Date(System.currentTimeMillis() + 3600000L);
        scheduler.addOneTimeEvent("Workflow Recovery", event, inAnHour);
        // Same name, same event, same time: only the name the scheduler derives can tell the two
        // apart.
        scheduler.addOneTimeEvent("Workflow Recovery", event, inAnHour);

        // Two jobs and two triggers show that the repeated name was neither rejected nor
        // overwritten.
        assertEquals(2, quartz.getJobNames(Scheduler.ONE_TIME_GROUP).length);
        assertEquals(2, quartz.getTriggerNames(Scheduler.ONE_TIME_GROUP).length);
    }
}
