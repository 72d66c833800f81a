package com.torrotix.ubuild.dashboard;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This class encapsulates a small subset of BuildLife information.
 */
public class BuildLifeWorkflowCaseSummary implements Serializable {
    /**
     * Holds a small, display-ready subset of one build life's workflow case, so dashboard lists
     * need not load the full BuildLife.
     */
    private static final long serialVersionUID = -8383203340667574349L;
    
    public static final String DELIMITER = " | ";

    // core info
    private Long buildLifeId;
    private boolean buildLifeActive;
    private Long projectId;
    private String projectName;
    private WorkflowStatusEnum status;
    private Date startDate;
    private Date endDate;
    private Long caseId;
    private Long workflowId;
    private String workflowName;
    private String latestStamp;
    private RequestSourceEnum requestSource;
    private Long userId;
    private String userName;
    
    /**
     * Not serialized, so after deserialization it is null and getDuration computes it again.
     */
    private transient String duration;

    /**
     * Constructor
     */
    public BuildLifeWorkflowCaseSummary(Long buildLIfeId,
            boolean buildLifeActive, Long projectId, String projectName,
            WorkflowStatusEnum status, Date startDate, Date endDate,
            Long caseId, Long workflowId, String workflowName, String latestStamp,
            RequestSourceEnum requestSource, Long userId, String userName) {
        
        // core info
        this.buildLifeId = buildLIfeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.status = status;
        // The setters are used so that the Date arguments are copied rather than shared with the
        // caller.
        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.latestStamp = latestStamp;
        this.buildLifeActive = buildLifeActive;
        this.requestSource = requestSource;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * @return Returns the buildLifeId.
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return the buildLifeActive
     */
    public boolean isBuildLifeActive() {
        return buildLifeActive;
    }

    /**
     * @return Returns the projectId.
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * @return Returns the projectName.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @return Returns the caseId.
     */
    public Long getCaseId() {
        return caseId;
    }

    /**
     * @return Returns the workflowId.
     */
    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * @return Returns the workflowName.
     */
    public String getWorkflowName() {
        return workflowName;
    }
    
    /**
     * @return the userId
     */
    public Long getUserId() {
        return userId;
    }
    
    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }
    
    /**
     * @return Returns the latestStamp, or an empty string if none.
     */
    public String getLatestStamp() {
        // Callers never get null: a missing stamp comes back as "".
        String result = latestStamp;
        if (latestStamp == null) {
            result = "";
        }
        return result;
    }

    /**
     * Get the status for the contained build life.
     * 
     * @return status
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }

    /**
     * Get the color corresponding to the build life's status.
     * 
     * @return the build life status color
     */
    public String getStatusColor() {
        // Null when no status was given.
        String color = null;
        if (status != null) {
            color = status.getColor();
        }
        
        return color;
    }

    /**
     * @return the start date
     */
    public Date getStartDate() {
        return (startDate == null) ? null : (Date) startDate.clone();
    }

    /**
     * @param startDate the startDate to set
     */
    protected void setStartDate(Date startDate) {
        // Stores a copy so later changes to the caller's Date do not alter this summary;
        // getStartDate also hands out a copy.
        this.startDate = (startDate == null) ? null : (Date) startDate.clone();
    }
    
    /**
     * @return the end date
     */
    public Date getEndDate() {
        return (endDate == null) ? null : (Date) endDate.clone();
    }

    /**
     * @param endDate the endDate to set
     */
    protected void setEndDate(Date endDate) {
        this.endDate = (endDate == null) ? null : (Date) endDate.clone();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        // Format is "buildLifeId | projectName | caseId", for example "42 | Core | 7".
        buf.append(this.buildLifeId);
        buf.append(DELIMITER);
        buf.append(this.projectName);
        buf.append(DELIMITER);
        buf.append(this.caseId);
        
        return buf.toString();
    }

    /**
     * Get Duration
     * @return Duration
     */
    public String getDuration() {
        // Computed once and cached, so a case with no end date keeps the elapsed time measured at
        // the first call.
        if (this.duration == null) {
            // With no start date the duration is 0 ms.
            long ms = 0L;
            if (this.startDate != null) {
                // A missing end date means the case is still running, so the current time is used.
                // For example, a start at 10:00:00 and an end at 10:05:00 give 300000 ms.
                ms = ((this.endDate == null) ? System.currentTimeMillis() : this.endDate.getTime()) - this.startDate.getTime();
            }
            Duration d = new Duration(ms);
            this.duration = d.getLeastUnit(true, false);
        }
    
        return this.duration;
    }
    
    /**
     * Get the request source;
     * @return
     */
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }
    
    /**
     * @return the parents of this summary's build life
     * @throws PersistenceException
     */
    public List<Handle> getParentBuildLives() throws PersistenceException {
        List<Handle> parents = new ArrayList<Handle>();
        
        // Each call goes to the persistence layer; nothing is cached here.
        BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
        // result.
        parents = Arrays.asList(BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(buildLife));
            
        return parents;
    }
}
