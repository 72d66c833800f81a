package com.torrotix.ubuild.reporting.sourcechange;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a build and all of it's associated ChangeSet information.
 *
 */
public class BuildWithChanges {
    private String id;
    private WorkflowStatusEnum status;
    private String project;
    private String projectId;
    private String workflow;
    private String workflowId;
    /**
     * Filled only through addChangeSet from this package; callers see it only through the
     * read-only view from getChangeSets.
     */
    private List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
    private String stamp;

    /**
     * Constructor.
     * 
     * @param id A reference to the domain object
     * @param status
     * @param project
     * @param projectId
     * @param workflow
     * @param workflowId
     */
    public BuildWithChanges(String id,
              WorkflowStatusEnum status,
              String project,
              String projectId,
              String workflow,
              String workflowId) {
        this.id = id;
        this.status = status;
        this.project = project;
        this.projectId = projectId;
        this.workflow = workflow;
        this.workflowId = workflowId;
    }
    
    /**
     * The id which can be used to access the BuildLife object
     * through the domain classes.
     * 
     * @return The id of the buildlife
     */
    public String getId() {
        return id;
    }
    
    /**
     * @return the workflow status
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    
    /**
     * @return the project name
     */
    public String getProject() {
        return project;
    }
    
    /**
     * @return the project id
     */
    public String getProjectId() {
        return projectId;
    }
    
    /**
     * @return the workflow name
     */
    public String getWorkflow() {
        return workflow;
    }
    
    /**
     * @return the workflow id
     */
    public String getWorkflowId() {
        return workflowId;
    }
    
    /**
     * ChangeSet information for each ChangeSet included in this Build.
     * 
     * @return the list of changesets
     */
    public List<ChangeSet> getChangeSets() {
        // The view shows change sets added later, but any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(changeSets);
    }
    
    /**
     * The latest stamp of the build life, loaded once and cached.
     * 
     * @return the stamp or "" if no build life was found
     */
    public String getStamp() {
        // A null stamp means it has not been loaded yet. Once it is set, including to an empty
        // string, the build life is never restored again.
        if (stamp == null) {
            BuildLife buildLife = null;
            
            try {
                // id must parse as a decimal long. Otherwise NumberFormatException is thrown from
                // here, unwrapped.
                buildLife = BuildLifeFactory.getInstance().restore(Long.parseLong(id));
            }
            catch (PersistenceException e) {
                // This is rethrown unchecked so the getter needs no throws clause. stamp stays
                // null, so the next call tries the lookup again.
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
    
            if (buildLife != null) {
                // If this returns null, stamp stays null and every later call restores the build
                // life again.
                stamp = buildLife.getLatestStampValue();
            }
            else {
                // Caching an empty string for a missing build life stops the lookup from being
                // repeated.
                stamp = "";
            }
        }
        
        return stamp;
    }
    
    void addChangeSet(ChangeSet changeSet) {
        changeSets.add(changeSet);
    }
}
