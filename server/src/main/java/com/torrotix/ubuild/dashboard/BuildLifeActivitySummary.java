package com.torrotix.ubuild.dashboard;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Date;

/**
 * Summary concerning the workflow activity of a build life.
 *
 */
public class BuildLifeActivitySummary
implements Serializable {

    /*************************************************************
     * Fields.
     *************************************************************/

    public static final String DELIMITER = " | ";
    /**
     * Keep this fixed while changes stay compatible, so that previously serialized instances still
     * deserialize.
     */
    private static final long serialVersionUID = 7614754738083285499L;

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
     * These three flags are fixed at construction. They only tell the view which buttons to
     * enable.
     */
    private boolean canAbort;
    private boolean canSuspendResume;
    private boolean canPrioritize;



    /*************************************************************
     * Construction.
     *************************************************************/

    /**
     * Constructor.
     */
    public BuildLifeActivitySummary(Long buildLifeId,
                            Long projectId,
                            String projectName,
                            Long caseId,
                            Long workflowId,
                            String workflowName,
                            WorkflowStatusEnum status,
                            String latestStampValue,
                            WorkflowPriorityEnum priority,
                            Date startDate,
                            boolean canAbort,
                            boolean canSuspendResume,
                            boolean canPrioritize) {
        super();

        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.status = status;
        this.latestStamp = latestStampValue;
        this.priority = priority;
        // Goes through the setter so the caller's Date is copied, not shared.
        setStartDate(startDate);
        this.canAbort = canAbort;
        this.canSuspendResume = canSuspendResume;
        this.canPrioritize = canPrioritize;
    }

    /*************************************************************
     * Public access.
     *************************************************************/

    /**
     * @return  the build life ID
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    /**
     * @return  the project ID
     */
    public Long getProjectId() {
        return projectId;
    }
    /**
     * @return  the project name
     */
    public String getProjectName() {
        return projectName;
    }
    /**
     * @return  the workflow case ID
     */
    public Long getCaseId() {
        return caseId;
    }
    /**
     * @return  the workflow ID
     */
    public Long getWorkflowId() {
        return workflowId;
    }
    /**
     * @return  the workflow name
     */
    public String getWorkflowName() {
        return workflowName;
    }
    /**
     * @return  this workflow case's status
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    /**
     * @return  this workflow case's latest stamp value
     */
    public String getLatestStampValue() {
        return latestStamp;
    }

    /**
     * @return  this workflow case's priority
     */
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }
    /**
     * @return  this workflow case's start date
     */
    public Date getStartDate() {
        // Returns a copy so callers cannot shift the stored start date.
        return startDate == null ? null : (Date) startDate.clone();
    }
    /**
     * Assigns this value to this workflow case's start date
     */
    protected void setStartDate(Date startDate) {
        this.startDate = startDate == null ? null : (Date) startDate.clone();
    }

    /**
     * @return true if abort button should be enabled for this workflow
     */
    public boolean getCanAbort() {
        return canAbort;
    }

    /**
     * @return true if suspend/resume button should be enabled for this workflow
     */
    public boolean getCanSuspendResume() {
        return canSuspendResume;
    }

    /**
     * @return true if prioritize button should be enabled for this workflow
     */
    public boolean getCanPrioritize() {
        return canPrioritize;
    }

    /**
     * @return length of time since workflow start, or "N/A" if there is no start date
     */
    public String getDurationSinceStart() {
        // getStartDate() yields a fresh copy on each call. The duration runs to the current time,
        // so the text changes between calls.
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

    /*************************************************************
     * Object overrides.
     *************************************************************/

    /**
     * @return A description of this instance of the workflow activity.
     */
    @Override
    public String toString() {
        // Fields are joined by DELIMITER, and null fields print as "null". For example, build life
        // 12, project 3 "Web", case 45, workflow 6 "Build", no status, stamp "1.0.7" and no
        // priority give "12 | 3 | Web | 45 | 6 | Build | null | 1.0.7 | null". The start date and
        // flags are left out.
        StringBuilder buf = new StringBuilder();

        buf.append(buildLifeId);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(projectId);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(projectName);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(caseId);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(workflowId);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(workflowName);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(String.valueOf(status));
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(latestStamp);
        buf.append(BuildLifeActivitySummary.DELIMITER);
        buf.append(String.valueOf(priority));

        return buf.toString();
    }
}
