/*
 * Holds one row of a user's activity: the request, build life and workflow case ids, the project
 * and workflow names and ids, the request and workflow statuses, the stamp, and the workflow case
 * start and end dates. All fields are set once in the constructor and are only read afterwards.
 * Both dates pass through ObjectUtil.clone when they are stored and again when they are returned.
 * getDuration derives a display string from the two dates on its first successful call and keeps
 * it in a transient field, so that string is not serialized and is rebuilt after deserialization.
 */
package com.torrotix.ubuild.dashboard.myactivity;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class MyActivity implements Serializable {
    private static final long serialVersionUID = 1L;


    private Long requestId;
    private Long buildLifeId;
    private Long workflowCaseId;
    private String project;
    private Long projectId;
    private String workflow;
    private Long workflowId;
    private BuildRequestStatusEnum requestStatus;
    private WorkflowStatusEnum workflowStatus;
    private String stamp;
    private Date startDate;
    private Date endDate;

    // transient, computed lazily
    private transient String duration;


    /**
     * Arguments are stored as given, with no null checks, so any of them may be null; only
     * getDuration reacts to a null date.
     */
    public MyActivity(Long requestId, Long buildLifeId, Long workflowCaseId,
            String project, Long projectId, String workflow, Long workflowId,
            BuildRequestStatusEnum requestStatus, WorkflowStatusEnum workflowStatus,
            String stamp, Date startDate, Date endDate) {
        super();

        this.requestId = requestId;
        this.buildLifeId = buildLifeId;
        this.workflowCaseId = workflowCaseId;

        this.project = project;
        this.projectId = projectId;
        this.workflow = workflow;
        this.workflowId = workflowId;

        this.requestStatus = requestStatus;
        this.workflowStatus = workflowStatus;

        this.stamp = stamp;

        this.startDate = ObjectUtil.clone(startDate);
        this.endDate = ObjectUtil.clone(endDate);
    }
    /**
     * Method getRequestId.
     * @return Long
     */
    public Long getRequestId() {
        return this.requestId;
    }
    /**
     * Method getBuildLifeId.
     * @return Long
     */
    public Long getBuildLifeId() {
        return this.buildLifeId;
    }

    /**
     * Method getWorkflowCaseId.
     * @return Long
     */
    public Long getWorkflowCaseId() {
        return this.workflowCaseId;
    }


    /**
     * Method getProject.
     * @return String
     */
    public String getProject() {
        return this.project;
    }

    /**
     * Method getProjectId.
     * @return Long
     */
    public Long getProjectId() {
        return this.projectId;
    }

    /**
     * Method getWorkflow.
     * @return String
     */
    public String getWorkflow() {
        return this.workflow;
    }
    /**
     * Method getWorkflowId.
     * @return Long
     */
    public Long getWorkflowId() {
        return this.workflowId;
    }


    /**
     * Method getRequestStatus.
     * @return BuildRequestStatusEnum
     */
    public BuildRequestStatusEnum getRequestStatus() {
        return this.requestStatus;
    }

    /**
     * Method getWorkflowStatus.
     * @return WorkflowStatusEnum
     */
    public WorkflowStatusEnum getWorkflowStatus() {
        return this.workflowStatus;
    }

    /**
     * Method getStamp.
     * @return String
     */
    public String getStamp() {
        return this.stamp;
    }
    /**
     * Method getStartDate.
     * @return Date
     */
    public Date getStartDate() {
        return ObjectUtil.clone(this.startDate);
    }
    /**
     * Method getEndDate.
     * @return Date
     */
    public Date getEndDate() {
        return ObjectUtil.clone(this.endDate);
    }



    /**
     * Method getDuration.
     * @return String
     */
    public String getDuration() {
        // Once a string has been cached, later calls return it unchanged, even for an activity
        // that was still open when it was first measured.
        if (this.duration == null) {
            if (this.startDate != null) {

                // An activity with no end date is measured up to the current clock: a start at
                // 10:00:00 read at 10:05:00 gives 300000 ms, which Duration then formats through
                // getLeastUnit.
                long endTime = ((this.endDate == null) ? System.currentTimeMillis() : this.endDate.getTime());
                long duration = endTime - this.startDate.getTime();

                Duration d = new com.torrotix.integration.origami.commons.util.Duration(duration);
                this.duration = d.getLeastUnit(true, false);
            }
        }

        // A dash stands in whenever there was no start date to measure from.
        return this.duration != null ? this.duration : "-";
    }
}
