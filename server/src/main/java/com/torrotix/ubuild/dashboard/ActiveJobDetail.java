/*
 * Carries the display data for one active job. This covers the ids of its job trace, build
 * profile, build life, project, workflow and workflow case, the names of the project, workflow,
 * job and agent, the last step name, and a job status. The constructor routes every argument
 * through its public setter, so the date copying applies from the start. The two dates are copied
 * on the way in and on the way out. Two helpers turn nullable values into display text.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class ActiveJobDetail
implements Serializable {

    /*************************************************************
     * Fields.
     *************************************************************/

    private Long jobTraceId;
    private Date jobTraceEndDate;
    private Date jobTraceStartDate;
    private Long buildProfileId;
    private Long projectId;
    private Long workflowId;
    private Long workflowCaseId;
    private String projectName;
    private String workflowName;
    private String jobName;
    private String agentName;
    private String lastStepName;
    private Long buildLifeId;
    private JobStatusEnum jobStatus;



    /*************************************************************
     * Construction.
     *************************************************************/

    public ActiveJobDetail (Long jobTraceId,
                            Date jobTraceStartDate,
                            Date jobTraceEndDate,
                            Long buildProfileId,
                            Long buildLifeId,
                            Long projectId,
                            Long workflowId,
                            Long workflowCaseId,
                            String projectName,
                            String workflowName,
                            String jobName,
                            String agentName,
                            String stepName,
                            JobStatusEnum jobStatus
                            ) {
        // The parameter order differs from the field order. The start date comes before the end
        // date, and the build life id comes before the project id, so callers must follow the
        // constructor signature.
        setJobTraceId(jobTraceId);
        setJobTraceStartDate(jobTraceStartDate);
        setJobTraceEndDate(jobTraceEndDate);
        setBuildProfileId(buildProfileId);
        setBuildLifeId(buildLifeId);
        setProjectId(projectId);
        setWorkflowId(workflowId);
        setWorkflowCaseId(workflowCaseId);
        setProjectName(projectName);
        setWorkflowName(workflowName);
        setJobName(jobName);
        setAgentName(agentName);
        // The stepName argument is what getLastStepName later returns.
        setLastStepName(stepName);
        setJobStatus(jobStatus);
    }



    /*************************************************************
     * Public access.
     *************************************************************/

    public void setJobTraceId(Long jobTraceId) {
        this.jobTraceId = jobTraceId;
    }

    public Long getJobTraceId() {
        return jobTraceId;
    }

    /**
     * Sets the end date of the JobTrace.
     */
    public void setJobTraceEndDate(Date jobTraceEndDate) {
        // Date is mutable, so a copy is kept. Changing the caller's Date afterwards leaves this
        // value unchanged. Null is kept as null.
        this.jobTraceEndDate = jobTraceEndDate == null ? null : (Date) jobTraceEndDate.clone();
    }

    /**
     * @return the end date of the JobTrace.
     */
    public Date getJobTraceEndDate() {
        // Returns a fresh copy, so changing the result does not move the stored end date.
        return jobTraceEndDate == null ? null : (Date) jobTraceEndDate.clone();
    }

    /**
     * Sets the date the JobTrace started
     */
    public void setJobTraceStartDate(Date jobTraceStartDate) {
        this.jobTraceStartDate = jobTraceStartDate == null ? null : (Date) jobTraceStartDate.clone();
    }

    /**
     * @return the date the JobTrace started
     */
    public Date getJobTraceStartDate() {
        return jobTraceStartDate == null ? null : (Date) jobTraceStartDate.clone();
    }

    /**
     * Measures from the start date to the current time, and the end date plays no part. The text
     * therefore differs on each call while the object is displayed. If there is no start date, the
     * result is N/A.
     */
    public String getDurationStr() {
        String result;
        if (getJobTraceStartDate() != null) {
            // getJobTraceStartDate returns a copy, so Duration gets a Date of its own. Its text
            // form comes from Duration.toString.
            Duration duration = new Duration(getJobTraceStartDate(), new Date());
            result = duration.toString();
        }
        else {
            result = "N/A";
        }
        return result;
    }

    public void setBuildProfileId(Long buildProfileId) {
        this.buildProfileId = buildProfileId;
    }

    public Long getBuildProfileId() {
        return buildProfileId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * Gives display text for a nullable id. For example, 42L becomes 42, and a missing build life
     * gives none.
     */
    public String getBuildLifeIdStr() {
        String result = "none";
        if (buildLifeId != null) {
            result = buildLifeId.toString();
        }
        return result;
    }

    public void setLastStepName(String lastStepName) {
        this.lastStepName = lastStepName;
    }

    public String getLastStepName() {
        return lastStepName;
    }

   public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getWorkflowCaseId() {
        return workflowCaseId;
    }

    public void setWorkflowCaseId(Long workflowCaseId) {
        this.workflowCaseId = workflowCaseId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

    public JobStatusEnum getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatusEnum jobStatus) {
        this.jobStatus = jobStatus;
    }


}
