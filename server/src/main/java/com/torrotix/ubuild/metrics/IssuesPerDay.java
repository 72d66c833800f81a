/*
 * Serializable record of an issue count for one day, optionally tagged with a workflow name; the
 * two-argument constructor leaves the name null. The day is copied on the way in and out, so
 * callers cannot alter the stored Date.
 */
package com.torrotix.ubuild.metrics;

import java.io.Serializable;
import java.util.Date;

public class IssuesPerDay implements Serializable {

    private static final long serialVersionUID = -8240120177711334499L;
	
	private String workflowName = null;
	private Long issues = null;
	private Date date = null;
	
	public IssuesPerDay(Long issues, Date day){
		this.issues = issues;
		setDay(day);
	}
	
	public IssuesPerDay(String workflow, Long issues, Date day) {
		this.issues = issues;
		setDay(day);
		this.workflowName = workflow;
	}

	public Long getIssues() {
		return issues;
	}

	public Date getDay() {
		return date == null ? null : (Date) date.clone();
	}

	private void setDay(Date day) {
		this.date = day == null ? null : (Date) day.clone();
	}

	public String getWorkflowName() {
		return workflowName;
	}
}
