/*
 * Calls Introspector.flushCaches on one daemon thread at a fixed delay, starting as soon as an
 * instance is built, unless a system property turns it off. Both settings are read once when the
 * class loads. stop calls shutdownNow, which interrupts the thread and ends the schedule.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.beans.Introspector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Periodically calls {@link java.beans.Introspector#flushCaches()}.
 */
class BeansIntrospectorCleaner {

    /** Log4J logger. */
    private static final Logger log = Logger.getLogger(BeansIntrospectorCleaner.class);

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean disabled = Boolean.getBoolean(
            "com.torrotix.ubuild.main.server.BeansIntrospectorCleaner.disabled");

    /**
     * Used as both the first delay and the gap after each flush. It is 30000 ms, i.e. 30 seconds,
     * when the property is unset or not a valid integer.
     */
    private static final int intervalMillis = Integer.getInteger(
            "com.torrotix.ubuild.main.server.BeansIntrospectorCleaner.intervalMillis", 30000);

    private final ScheduledExecutorService executor;

    private final Runnable flushTask = new Runnable() {
        public void run() {
            try {
                Introspector.flushCaches();
                if (log.isDebugEnabled()) {
                    log.debug("java.beans.Introspector cache flushed");
                }
            }
            catch (Exception e) {
                // The catch keeps the schedule alive, because an exception escaping a
                // scheduleWithFixedDelay task cancels every later run.
                log.error("Failure flushing java.beans.Introspector cache: " + e.getMessage(), e);
            }
        }
    };

    public BeansIntrospectorCleaner() {
        if (disabled) {
            // When disabled, no executor or thread exists, which is why stop checks for null.
            this.executor = null;
        }
        else {
            this.executor = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory("BeansIntrospectorCleaner", NamedThreadFactory.ThreadMode.DAEMON));
            // With a fixed delay, a slow flush pushes the next run back instead of letting runs
            // overlap.
            executor.scheduleWithFixedDelay(flushTask, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
