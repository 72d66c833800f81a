/*
 * Records one stamp value applied to a build, with its date, the job trace that applied it and
 * that job's workflow name. The constructor also works out the project id on its own: it restores
 * the job trace by id and reads the project handle from the trace's build profile. A persistence
 * failure there is logged, not thrown, so the summary is still built and getProjectId returns
 * null. The same null results when no job trace is found. Building each summary therefore costs
 * one persistence lookup.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class StampSummary implements Serializable{
    private static final Logger log = Logger.getLogger(StampSummary.class);
    private static final long serialVersionUID = -8776010151366641958L;
    
    public static final String DELIMITER = " | ";

    // core info
    private String stampValue = null;
    private Date stampDate = null;
    private Long jobTraceId = null;
    private String workflowName = null;
    /**
     * Not passed in; it is set only by the lookup in the constructor and stays null if that lookup
     * fails or finds nothing.
     */
    private Long projectId = null;

    /**
     * Constructor
     */
    public StampSummary(String stampValue, Date stampDate, Long jobTraceId, String workflowName) {
        this.stampValue = stampValue;
        this.setStampDate(stampDate);
        this.jobTraceId = jobTraceId;
        this.workflowName = workflowName;
        
        try {
            // Runs after the other fields are assigned, so they keep their values even when this
            // lookup fails.
            JobTrace jobTrace = BuildLifeJobTraceFactory.getInstance().restore(jobTraceId);
            if (jobTrace != null) {
                this.projectId = jobTrace.getBuildProfile().getProjectNamedHandle().getId();
            }
        } catch (PersistenceException e) {
            log.error("Unable to load stamp-style name and project id from system: " + e.getMessage(), e);
        }
    }

    /**
     * @return the stampValue
     */
    public String getStampValue() {
        return stampValue;
    }

    /**
     * @return the stampDate
     */
    public Date getStampDate() {
        return (this.stampDate == null) ? null : (Date) this.stampDate.clone();
    }
    
    /**
     * @param stampDate the stampDate to set
     */
    private void setStampDate(Date stampDate) {
        this.stampDate = (stampDate == null) ? null : (Date) stampDate.clone();
    }

    /**
     * @return the JobTrace ID of the job that assigned the stamp.
     */
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    /**
     * @return the projectId
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * @return the workflowName the workflow name which assigned the stamp
     */
    public String getWorkflowName() {
        return workflowName;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // stampDate is appended directly through Date.toString, and projectId is left out of the
        // text.
        StringBuilder buf = new StringBuilder();
        
        buf.append(this.stampValue);
        buf.append(DELIMITER);
        buf.append(this.stampDate);
        buf.append(DELIMITER);
        buf.append(this.jobTraceId);
        buf.append(DELIMITER);
        buf.append(this.workflowName);
        
        return buf.toString();
    }
}
