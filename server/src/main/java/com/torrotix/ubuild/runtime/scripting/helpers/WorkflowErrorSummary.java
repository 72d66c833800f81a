/*
 * Carries a workflow's name, URL and log error text, plus the job trace error summaries added in
 * order, as one serializable value.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Summary of the workflow error
 */
public class WorkflowErrorSummary implements Serializable {
    /**
     * A fixed serialization version, so serialized forms stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 11893264123646236L;

    public String getWorkflowName() {
        return workflowName;
    }
    
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    
    public String getWorkflowURL() {
        return workflowURL;
    }
    
    public void setWorkflowURL(String workflowURL) {
        this.workflowURL = workflowURL;
    }
    
    public String getLogErrors() {
        return logErrors;
    }
    
    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }
    
    public JobTraceErrorSummary[] getJobTraceErrorSummaryArray() {
        // Copies the list into a new array on each call, in the order the summaries were added; an
        // empty list gives an empty array.
        return (JobTraceErrorSummary[]) jobTraceErrorSummaryList.toArray(new JobTraceErrorSummary[jobTraceErrorSummaryList.size()]);
    }
    
    public void addJobTraceErrorSummary(JobTraceErrorSummary jobTraceErrorSummary) {
        // Appends to the end of the list; adding the same summary twice keeps both entries.
        jobTraceErrorSummaryList.add(jobTraceErrorSummary);
    }

    // Members
    private String workflowName = null;
    private String workflowURL = null;
    private String logErrors;
    /**
     * Starts empty rather than null, so the getter and add work before anything is set.
     */
    private List jobTraceErrorSummaryList = new LinkedList();
}
