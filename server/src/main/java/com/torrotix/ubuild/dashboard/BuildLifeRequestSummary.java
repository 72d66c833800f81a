/*
 * Carries the dashboard data for one build request: its status, the build life, project, workflow
 * and workflow case ids, the project and workflow names, the request date, the request id, whether
 * the build life is inactive, and an optional delay-until date. Two constructors fill the same
 * fields, and the shorter one leaves the delay date null. The request date is copied through
 * setDate when it comes in, and both getters return copies.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class BuildLifeRequestSummary
implements Serializable {

    /*************************************************************
     * Fields.
     *************************************************************/

    public static final String DELIMITER = " | ";
    private static final long serialVersionUID = -1196196220938609081L;
    private BuildRequestStatusEnum status;
    private Long buildLifeId;
    private Long projectId;
    private String projectName;
    private Long workflowId;
    private Long caseId;
    private String workflowName;
    private Date requestDate;
    private Long buildRequestId;
    private boolean inactive;
    private Date delayUntilDate;



    /*************************************************************
     * Construction.
     *************************************************************/

    public BuildLifeRequestSummary (BuildRequestStatusEnum status,
                                  Long buildLifeId,
                                  Long projectId,
                                  String projectName,
                                  Long workflowId,
                                  Long caseId,
                                  String workflowName,
                                  Date requestDate,
                                  Long buildRequestId,
                                  boolean inactive
                                  ) {
        this.status = status;
        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.caseId = caseId;
        this.workflowName = workflowName;
        // Going through setDate copies the caller's Date rather than storing it.
        setDate(requestDate);
        this.buildRequestId = buildRequestId;
        this.inactive = inactive;
        // Summaries built with this constructor report no delay, so getDelayUntilDate returns
        // null.
        this.delayUntilDate = null;
    }

    public BuildLifeRequestSummary (BuildRequestStatusEnum status,
            Long buildLifeId,
            Long projectId,
            String projectName,
            Long workflowId,
            Long caseId,
            String workflowName,
            Date requestDate,
            Long buildRequestId,
            boolean inactive,
            Date delayUntilDate
            ) {
       this.status = status;
       this.buildLifeId = buildLifeId;
       this.projectId = projectId;
       this.projectName = projectName;
       this.workflowId = workflowId;
       this.caseId = caseId;
       this.workflowName = workflowName;
       setDate(requestDate);
       this.buildRequestId = buildRequestId;
       this.inactive = inactive;
       // The delay date is assigned directly here, and getDelayUntilDate still returns a copy of
       // it.
       this.delayUntilDate = delayUntilDate;
    }


    /*************************************************************
     * Public access.
     *************************************************************/

    public BuildRequestStatusEnum getStatus() {
        return status;
    }

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * A bean-style lookup sees this flag as buildLifeInactive rather than inactive.
     */
    public boolean getBuildLifeInactive() {
        return inactive;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * Returns caseId under the bean property name workflowCaseId.
     */
    public Long getWorkflowCaseId() {
        return caseId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * Returns a copy of the request date, or null when none was given.
     */
    public Date getDate() {
        return requestDate == null ? null : (Date) requestDate.clone();
    }

    public Date getDelayUntilDate() {
        return delayUntilDate == null ? null : (Date) delayUntilDate.clone();
    }

    protected void setDate(Date requestDate) {
        this.requestDate = requestDate == null ? null : (Date) requestDate.clone();
    }

    /**
     * The parameter holds the delay date, which is copied. Null stays null.
     */
    protected void setDelayUntilDate(Date requestDate) {
        this.delayUntilDate = requestDate == null ? null : (Date) requestDate.clone();
    }

    /**
     * Returns buildRequestId under the bean property name requestId.
     */
    public Long getRequestId() {
        return buildRequestId;
    }


}
