/*
 * Serializable snapshot of one request in progress and its workflow: source, status, context,
 * build life, project, workflow, latest stamp, priority, start time, and three permission flags.
 * Every field is set by the one constructor and read through getters. The start date is copied
 * when it is set and when it is read, so no caller shares the stored Date. getDurationSinceStart
 * measures the time from that start date to the current clock.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class CurrentActivitySummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long requestId;

    private RequestSourceEnum requestSource;

    private BuildRequestStatusEnum requestStatus;

    private Long requestContextId;
    
    private Long buildLifeId;

    private Long projectId;

    private String projectName;

    private Long caseId;
    
    private Long workflowId;
    
    private String workflowName;
    
    private WorkflowStatusEnum status;

    private String latestStamp;

    private WorkflowPriorityEnum priority;

    private Date startDate;

    /**
     * The permission flags are fixed when the summary is built and are not evaluated again later.
     */
    private boolean canAbort;

    private boolean canSuspendResume;
    
    private boolean canPrioritize;

    
    public CurrentActivitySummary(Long requestId, RequestSourceEnum requestSource, 
            BuildRequestStatusEnum requestStatus, Long requestContextId, Long buildLifeId, 
            Long projectId, String projectName, Long caseId, Long workflowId, String workflowName, 
            WorkflowStatusEnum status, String latestStamp, WorkflowPriorityEnum priority, 
            Date startDate, boolean canAbort, boolean canSuspendResume, boolean canPrioritize) {
        this.requestId = requestId;
        this.requestSource = requestSource;
        this.requestStatus = requestStatus;
        this.requestContextId = requestContextId;
        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.status = status;
        this.latestStamp = latestStamp;
        this.priority = priority;
        // This goes through setStartDate so the defensive copy is taken; a plain assignment would
        // keep the caller's mutable Date.
        this.setStartDate(startDate);
        this.canAbort = canAbort;
        this.canSuspendResume = canSuspendResume;
        this.canPrioritize = canPrioritize;
    }


    public Long getRequestId() {
        return requestId;
    }


    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }


    public BuildRequestStatusEnum getRequestStatus() {
        return requestStatus;
    }


    public Long getRequestContextId() {
        return requestContextId;
    }

    
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    
    public Long getProjectId() {
        return projectId;
    }


    public String getProjectName() {
        return projectName;
    }


    public Long getCaseId() {
        return caseId;
    }

    
    public Long getWorkflowId() {
        return workflowId;
    }

    
    public String getWorkflowName() {
        return workflowName;
    }

    
    public WorkflowStatusEnum getStatus() {
        return this.status;
    }


    /**
     * Returns the latestStamp string exactly as it was passed to the constructor, which may be
     * null.
     */
    public String getLatestStampValue() {
        return latestStamp;
    }


    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    
    /**
     * Returns a clone, so changing the returned Date does not alter this summary; a null start
     * date stays null.
     */
    public Date getStartDate() {
        return startDate == null ? null : (Date) startDate.clone();
    }

    
    protected void setStartDate(Date startDate) {
        this.startDate = startDate == null ? null : (Date) startDate.clone();
    }
    
    
    public boolean getCanAbort() {
        return canAbort;
    }

    
    public boolean getCanSuspendResume() {
        return canSuspendResume;
    }
    
    
    public boolean getCanPrioritize() {
        return canPrioritize;
    }

    
    /**
     * Gives the time elapsed from the start date to now, formatted by Duration.toString, or "N/A"
     * when there is no start date. The result differs on each call because it reads the clock.
     */
    public String getDurationSinceStart() {
        String result;
        if (getStartDate() != null) {
            Duration duration = new Duration(getStartDate(), new Date());
            result = duration.toString();
        }
        else {
            result = "N/A";
        }
        
        return result;
    }
    
}
