package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class OriginatingWorkflowSummary implements Serializable {
    /**
     * A plain mutable bean. Every field stays null until its setter is called.
     */
    private static final long serialVersionUID = 2L;

    private Workflow workflow = null;
    private Long buildLifeId = null;
    private String latestStampValue = null;
    private WorkflowStatusEnum buildLifeStatus = null;
    private Date endDate = null;
    private String ownerName = null;
    
    /**
     * Constructor
     */
    public OriginatingWorkflowSummary() {
    }

    /**
     * @param workflow the workflow to set
     */
    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    /**
     * @return the workflow
     */
    public Workflow getWorkflow() {
        return workflow;
    }

    /**
     * @param buildLifeId the buildLifeId to set
     */
    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }

    /**
     * @return the buildLifeId
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @param latestStampValue the latestStampValue to set
     */
    public void setLatestStampValue(String latestStampValue) {
        this.latestStampValue = latestStampValue;
    }

    /**
     * @return the latestStampValue
     */
    public String getLatestStampValue() {
        return latestStampValue;
    }

    /**
     * @param buildLifeStatus the buildLifeStatus to set
     */
    public void setBuildLifeStatus(WorkflowStatusEnum buildLifeStatus) {
        this.buildLifeStatus = buildLifeStatus;
    }

    /**
     * @return the buildLifeStatus
     */
    public WorkflowStatusEnum getBuildLifeStatus() {
        return buildLifeStatus;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(Date endDate) {
        // Unlike the other summaries, this Date is stored as given and not copied. The caller and
        // this object share one instance, so a change on either side shows on both.
        this.endDate = endDate;
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        // Returns the stored instance itself, not a copy.
        return endDate;
    }

    /**
     * @param ownerName the ownerName to set
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * @return the ownerName
     */
    public String getOwnerName() {
        return ownerName;
    }
}
