/*
 * Serializable record of a job count for one agent on one day, together with the agent's id and
 * name. Values are fixed by the constructor; the Date is cloned both when stored and when
 * returned, keeping outside changes away from it.
 */
package com.torrotix.ubuild.metrics;

import java.io.Serializable;
import java.util.Date;

public class JobsPerDayPerAgent implements Serializable {

    private static final long serialVersionUID = 9110883552905339564L;
	
	private Long agentId = null;
	private String agentName = null;
	private Long jobs = null;
	private Date date = null;
	
	public JobsPerDayPerAgent(Long jobs, Date day, Long agentId, String agentName){
		this.agentId = agentId;
		this.agentName = agentName;
		this.jobs = jobs;
		setDay(day);
	}

	public String getAgentName() {
		return agentName;
	}

	public Long getAgentId() {
		return agentId;
	}

	public Long getJobs() {
		return jobs;
	}

	public Date getDay() {
		return date == null ? null : (Date) date.clone();
	}

	private void setDay(Date day) {
		this.date = day == null ? null : (Date) day.clone();
	}
}
