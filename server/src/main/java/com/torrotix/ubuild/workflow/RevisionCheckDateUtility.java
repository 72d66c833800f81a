package com.torrotix.ubuild.workflow;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class RevisionCheckDateUtility
    implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Logs under the RevisionCheckActivity category.
     */
    private static final Logger log = Logger.getLogger(RevisionCheckActivity.class);

    /**
     * The time the job starts performing the revision check.
     */
    protected static final String CHECK_START_TIME = "check.start.time";

    /**
     * The time the revision check ends.
     */
    protected static final String CHECK_END_TIME = "check.end.time";

    /**
     * Figure out the time of the next revision check.
     *
     * @param workflowContext the workflow execution context.
     * @param propName the name of the prop to get the latest change time.
     * @return the time of the next revision check, or -1 if there is no need to run again.
     * @throws PersistenceException if there's a database problem.
     */
    public long getTimeOfNextRevisionCheck(UBuildWorkflowExecutionContext workflowContext,
                                                  String propName, long quietPeriod)
                                                      throws PersistenceException {
        // Returns the latest change time plus the quiet period only when that change is strictly
        // newer than the recorded one, and records it. A repeat call with the same value returns
        // -1. A missing trace or property reads as 0 and so returns -1.
        long result = -1;


        long latestChangeTime = 0;
        JobTrace jobTrace = workflowContext.getJobTrace();
        if (jobTrace != null) {
            String latestChange = jobTrace.getProperty(propName);
            if (latestChange != null) {
                latestChangeTime = Long.parseLong(latestChange);
            }
        }

        long existingLatestChangeTime = getLatestChangeTime(workflowContext);
        if (existingLatestChangeTime < latestChangeTime) {
            setLatestChangeTime(workflowContext, latestChangeTime);
            result = latestChangeTime + quietPeriod;
        }

        return result;

    }

    protected void determineAndSetStartTimeForRevisionCheckExecution(UBuildWorkflowExecutionContext workflowContext, long quietPeriod) {
        long startTime = getCheckStartTime(workflowContext);
        long endTime = getCheckEndTime(workflowContext);
        // The start time only ever moves earlier. Example: end 12:00:00, quiet period 300000 ms
        // and an unset start give 11:55:00; a start already at 11:50:00 is kept.
        if (startTime == 0) {
            startTime = endTime - quietPeriod;
        }
        else {
            startTime = Math.min(startTime, endTime - quietPeriod);
        }

        log.info("Beginning revision check, start time: " + new Date(startTime) +
            ", end time: " + new Date(endTime));

        setCheckStartTime(workflowContext, startTime);
    }

    protected long getCheckStartTime(UBuildWorkflowExecutionContext workflowContext) {
        String value = workflowContext.getRuntimeProperty(CHECK_START_TIME);
        return (value == null) ? 0 : Long.valueOf(value).longValue();
    }

    /**
     * Set the time when the job started performing the revision check.
     *
     * @param startTime the time when the job started performing the revision check.
     */
    protected void setCheckStartTime(UBuildWorkflowExecutionContext workflowContext, long startTime) {
        workflowContext.setRuntimeProperty(CHECK_START_TIME, String.valueOf(startTime));
    }

    protected long getLatestChangeTime(UBuildWorkflowExecutionContext workflowContext) {
        // An unset value reads as 0, below any real change time.
        String value = workflowContext.getRuntimeProperty("latest.change.time");
        return  (value == null) ? 0 : Long.valueOf(value).longValue();
    }

    /**
     * Set the time of the latest revision change.
     *
     * @param latestChangeTime the time of the latest revision change.
     */
    protected void setLatestChangeTime(UBuildWorkflowExecutionContext workflowContext, long latestChangeTime) {
        workflowContext.setRuntimeProperty("latest.change.time", String.valueOf(latestChangeTime));
    }

    /**
     * Get the time to end the revision check.
     *
     * @return the time to end the revision check.
     */
    protected long getCheckEndTime(UBuildWorkflowExecutionContext workflowContext) {
        String value = workflowContext.getRuntimeProperty(CHECK_END_TIME);
        // An unset value reads as the current time, so two calls can return different values.
        return (value == null) ? System.currentTimeMillis() : Long.valueOf(value).longValue();
    }

    /**
     * Set the end of time of the revision check.
     *
     * @param checkEndTime the end of time of the revision check.
     */
    protected void setCheckEndTime(UBuildWorkflowExecutionContext workflowContext, long checkEndTime) {
        workflowContext.setRuntimeProperty(CHECK_END_TIME, String.valueOf(checkEndTime));
    }
}
