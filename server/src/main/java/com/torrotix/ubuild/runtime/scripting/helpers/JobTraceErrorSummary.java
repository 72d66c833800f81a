package com.torrotix.ubuild.runtime.scripting.helpers;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for providing job trace error summary scripting access.
 */
public class JobTraceErrorSummary implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 87165435123487L;
    
    /** The job name */
    private String jobName = null;
    
    /** The job URL */
    private String jobURL = null;
    
    /** Job errors */
    protected String logErrors;

    /** The list of errors */
    private List stepTraceErrorSummaryList = new LinkedList();

    /**
     * Construct a new object
     */
    public JobTraceErrorSummary() {
    }

    /**
     * @return the job name.
     */
    public String getJobName() {
        return this.jobName;
    }

    /**
     * Set the job name
     * @param jobName the name of the job
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Get the job URL.
     * @return the job URL.
     */
    public String getJobURL() {
        return this.jobURL;
    }

    /**
     * Set the job URL.
     * @param path job URL.
     */
    public void setJobURL(String path) {
        this.jobURL = path;
    }

    /**
     * Return the job errors
     * @return job errors
     */
    public String getLogErrors() {
        return this.logErrors;
    }

    /**
     * Set the job errors
     * @param logErrors job errors
     */
    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }

    /**
     * @return the array of step trace errors.
     */
    public StepTraceErrorSummary [] getStepTraceErrorSummaryArray() {
        // Returns a new array on each call, in the order the entries were added. With no entries
        // the array has length zero.
        return (StepTraceErrorSummary [])
            this.stepTraceErrorSummaryList.toArray(
                new StepTraceErrorSummary [this.stepTraceErrorSummaryList.size()]);
    }

    /**
     * Add a StepTraceErrorSummary object to the list
     * @param stepTraceErrorSummary a StepTraceErrorSummary object
     */
    public void addStepTraceErrorSummary(StepTraceErrorSummary stepTraceErrorSummary) {
        // Null is accepted and shows up as a null element in the array.
        this.stepTraceErrorSummaryList.add(stepTraceErrorSummary);
    }
}
