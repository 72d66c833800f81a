/*
 * Serializable record of one run duration for a workflow in a project on a given date; all values
 * come from the constructor and the Date is copied in and out.
 */
package com.torrotix.ubuild.metrics;

import java.io.Serializable;
import java.util.Date;

public class WorkflowRunTime implements Serializable {

    private static final long serialVersionUID = -8126489007169842065L;
	
	private String projectName = null;
	private String workflowName = null;
	private Long runDuration = null;
	private Date date = null;
	
	public WorkflowRunTime(String projectName, String workflowName, Long duration, Date day) {
		this.workflowName = workflowName;
		this.projectName = projectName;
		this.runDuration = duration;
		setDate(day);
	}

	public String getProjectName() {
		return projectName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public Date getDate() {
		return date == null ? null : (Date) date.clone();
	}

	private void setDate(Date date) {
		this.date = date == null ? null : (Date) date.clone();
	}

	/**
	 * Returns the duration passed to the constructor as is; no conversion happens here.
	 */
	public Long getDurationSeconds() {
		return runDuration;
	}

}
