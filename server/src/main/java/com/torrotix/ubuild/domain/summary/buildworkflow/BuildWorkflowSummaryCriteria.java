package com.torrotix.ubuild.domain.summary.buildworkflow;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Filter passed to BuildWorkflowSummaryDaoSql.restoreForCriteria. A field left null, or an empty
 * id array, adds no condition.
 */
public class BuildWorkflowSummaryCriteria
implements Serializable {
    
    /**
     * Serialized version UID.
     */
    private static final long serialVersionUID = 1L;

    private long[] projectIds;
    private long[] buildProfileIds;
    /**
     * Null means no limit. setCount takes an int, so once set the limit cannot be cleared.
     */
    private Integer count;
    private Date since;
    
    
    /**
     * @return Returns the project ids.
     */
    public long[] getProjectIds() {
        return projectIds;
    }
    
    /**
     * @return Returns the project ids, comma delimited.
     */
    public String getProjectIdsAsString() {
        return getIdsAsString(projectIds);
    }
    
    /**
     * @return Returns TRUE if project ids are set.
     */
    public boolean hasProjectIds() {
        return ((projectIds != null) && (projectIds.length > 0));
    }
    
    /**
     * Sets the project ID. This method overrides the previous call to the similar set methods.
     * @param projectId The ID to set.
     */
    public void setProjectId(long projectId) {
        // Replaces any ids set earlier by setProjectIds; the single-id and array setters share one
        // field.
        this.projectIds = new long[] { projectId };
    }
    
    /**
     * Sets the project IDs. This method overrides the previous call to the similar set methods.
     * @param projectIds The IDs to set.
     */
    public void setProjectIds(long[] projectIds) {
        // The array is kept by reference, so later changes to it by the caller change the
        // criteria.
        this.projectIds = projectIds;
    }
    
    
    /**
     * @return Returns the build profile ids.
     */
    public long[] getBuildProfileIds() {
        return buildProfileIds;
    }
    
    /**
     * @return Returns the build profile ids, comma delimited.
     */
    public String getBuildProfileIdsAsString() {
        return getIdsAsString(buildProfileIds);
    }
    
    /**
     * @return Returns TRUE if build profile ids are set.
     */
    public boolean hasBuildProfileIds() {
        return ((buildProfileIds != null) && (buildProfileIds.length > 0));
    }
    
    /**
     * Sets the build profile ID. This method overrides the previous call to the similar set methods.
     * @param buildProfileId The ID to set.
     */
    public void setBuildProfileId(long buildProfileId) {
        this.buildProfileIds = new long[] { buildProfileId };
    }
    
    /**
     * Sets the build profile IDs. This method overrides the previous call to the similar set methods.
     * @param buildProfileIds The IDs to set.
     */
    public void setBuildProfileIds(long[] buildProfileIds) {
        this.buildProfileIds = buildProfileIds;
    }
   
    
    
    /**
     * @return Returns the count of summaries to restore.
     */
    public Integer getCount() {
        return count;
    }
    
    /**
     * Sets the count of summaries to restore.
     * @param count The count to set.
     */
    public void setCount(int count) {
        this.count = count;
    }

    
    /**
     * @return Returns the since.
     */
    public Date getSince() {
        return since;
    }
    
    /**
     * Sets the since.
     * @param since The since to set.
     */
    public void setSince(Date since) {
        this.since = since;
    }
    
    
    /**
     * @param ids
     * @return String representing array contents
     */
    private String getIdsAsString(long[] ids) {
        // Strips the brackets from Arrays.toString, so {1, 2, 3} becomes "1, 2, 3". Null or empty
        // gives "". The DAO splices this text straight into the SQL as an IN list.
        String s = "";
        if (ids != null && ids.length > 0) {
            s = Arrays.toString(ids);
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
}
