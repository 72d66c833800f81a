/*
 * Registers a one-time scheduler event that resumes a workflow continuation at a given time.
 * RevisionCheckActivity passes it to queuePostCommitWork rather than running it directly. Any
 * failure is logged with the supplied message instead of being thrown.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ubuild.services.scheduler.Scheduler;

import java.util.Date;

import org.apache.log4j.Logger;

class ScheduleOneTimeEventContinuationRunnable
    implements Runnable {

    private static final Logger log = Logger.getLogger(ScheduleOneTimeEventContinuationRunnable.class);

    /**
     * Built by RevisionCheckScheduleEventName, so the name includes the build request ID.
     */
    final String eventName;
    final Continuation continuation;
    final Date eventTime;
    final String errorMsg;

    ScheduleOneTimeEventContinuationRunnable(String eventName, Continuation continuation,
                                             Date eventTime, String errorMsg) {
        this.eventName = eventName;
        this.continuation = continuation;
        this.eventTime = eventTime;
        this.errorMsg = errorMsg;
    }

    @Override
    public void run() {
        try {
            Scheduler.getInstance().addOneTimeEvent(eventName,
                                                    new ContinuationRunnable(continuation),
                                                    eventTime);
        }
        catch (Exception e) {
            // Swallows the exception after logging, so a scheduling failure never reaches the code
            // that runs this work.
            log.error(errorMsg, e);
        }
    }
}
