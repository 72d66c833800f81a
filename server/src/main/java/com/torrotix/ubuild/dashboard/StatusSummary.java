/*
 * Holds one status assignment on a build life for display: which status was assigned, when, by
 * which job trace, and the project, workflow and latest stamp of that build life. The full
 * constructor fills every field. The two-argument one sets only the status name and build life id,
 * leaving the rest null and the build life counted as active. Parent build lives are not loaded up
 * front: getParentBuildLifeHandleArray calls initParentArray, which fetches them once through
 * BuildLifeFactory and caches them in parentBuildLifes for later calls.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StatusSummary implements Serializable {
    public static final String DELIMITER = " | ";

    // core info
    private Long statusId;
    private String statusName;
    private String statusColor;
    private Long jobTraceId;
    private Date dateAssigned;
    private Long buildProfileId;
    private Long projectId;
    private String projectName;
    private Long buildLifeId;
    /**
     * Stored as the negation of the active flag; isBuildLifeActive and isBuildLifeInactive both
     * read this one field.
     */
    private boolean inactive;
    private String latestStamp;
    private Long workflowId;
    private String workflowName;
    /**
     * Null means not loaded yet; after initParentArray it holds Handle objects, and it is empty
     * when there is no build life id.
     */
    private List parentBuildLifes = null;

    /**
     * Constructor
     */
    public StatusSummary(Long statusId, String statusName, String statusColor, Long jobTraceId, 
                         Date dateAssignedDate, Long buildProfileId, Long projectId, String projectName, 
                         Long buildLifeId, boolean inactive, String latestStamp, Long workflowId, 
                         String workflowName) {
        this.statusId = statusId;
        this.statusName = statusName;
        this.statusColor = statusColor;
        this.jobTraceId = jobTraceId;
        this.setDateAssigned(dateAssignedDate);
        this.buildProfileId = buildProfileId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.buildLifeId = buildLifeId;
        this.inactive = inactive;
        this.latestStamp = latestStamp;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
    }

    /**
     * Constructor
     */
    public StatusSummary(String statusName, Long buildLifeId) {
        // Every other field keeps its default, null or false, so isBuildLifeActive returns true
        // for a summary built this way.
        this.statusName = statusName;
        this.buildLifeId = buildLifeId;
    }

    /**
     * @return the buildLifeId
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return true if the build life was active.
     */
    public boolean isBuildLifeActive() {
        return !inactive;
    }
    
    /**
     * @return true if the build life was inactive
     */
    public boolean isBuildLifeInactive() {
        return inactive;
    }
    
    /**
     * @return Returns the statusId.
     */
    public Long getStatusId() {
        return statusId;
    }
    
    /**
     * @return Returns the statusName.
     */
    public String getStatusName() {
        return statusName;
    }
    
    /**
     * @return Returns the statusColor.
     */
    public String getStatusColor() {
        return statusColor;
    }

    /**
     * @return Returns the jobTraceId.
     */
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    /**
     * @param date the dateAssigned to set
     */
    private void setDateAssigned(Date date) {
        this.dateAssigned = (date == null) ? null : (Date) date.clone();
    }
    
    /**
     * @return Returns the dateAssigned.
     */
    public Date getDateAssigned() {
        return (this.dateAssigned == null) ? null : (Date) this.dateAssigned.clone();
    }
    
    /**
     * @return the buildProfileId
     */
    public Long getBuildProfileId() {
        return buildProfileId;
    }
    
    /**
     * @return the projectId
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @return the latestStamp
     */
    public String getLatestStamp() {
        return latestStamp;
    }

    /**
     * @return the workflowId
     */
    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * @return the workflowName
     */
    public String getWorkflowName() {
        return workflowName;
    }
    
    /**
     * Lazily loads the parent build life handles of this status's build life.
     */
    protected void initParentArray() {
        // Loads only on the first call; later calls reuse the cached list even if the stored
        // parents have since changed.
        if (this.parentBuildLifes == null) {
            // Without an id there is nothing to look up, so an empty list is cached and the getter
            // returns a zero-length array.
            if (this.buildLifeId == null) {
                this.parentBuildLifes = new ArrayList();
            }
            else {
                try {
                    Handle[] array = null;
                    // Passes a handle built from the id rather than restoring the build life
                    // object first.
                    array = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(new Handle(BuildLife.class, this.buildLifeId));
                    // Copying into a new ArrayList gives a resizable list that does not share
                    // storage with the returned array.
                    this.parentBuildLifes = new ArrayList(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    // The checked failure is rethrown unchecked, so callers of the getter see a
                    // PersistenceRuntimeException; the cache stays null, so the next call tries
                    // the lookup again.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * @return the parent build lives of this status's build life as a handle
     *         array, empty if none
     */
    public Handle[] getParentBuildLifeHandleArray() {
        initParentArray();
        
        Handle[] result = null;

        // The array is sized to the list, so toArray fills it in place; with no parents the result
        // is an empty array, never null.
        result = new Handle[this.parentBuildLifes.size()];
        this.parentBuildLifes.toArray(result);
            
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        // Only five fields appear, joined by DELIMITER. Nulls print as null, and the date is
        // printed from a copy made by its getter.
        buf.append(getStatusName());
        buf.append(DELIMITER);
        buf.append(getJobTraceId());
        buf.append(DELIMITER);
        buf.append(getDateAssigned());
        buf.append(DELIMITER);
        buf.append(getProjectName());
        buf.append(DELIMITER);
        buf.append(getLatestStamp());
        
        return buf.toString();
    }
}
