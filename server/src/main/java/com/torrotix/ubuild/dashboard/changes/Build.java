/*
 * Holds one build row for the dashboard: its id, workflow status, project and workflow names with
 * their ids, and a stamp, all fixed at construction. ChangeSetDaoSql fills in the change sets
 * afterwards through the package-private setter, so code outside the package can only read them.
 */
package com.torrotix.ubuild.dashboard.changes;

import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Build implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private WorkflowStatusEnum status;
    private String project;
    private Long projectId;
    private String workflow;
    private Long workflowId;
    /**
     * Starts as the shared empty list, so a build whose change sets were never set reports none
     * rather than null.
     */
    private List changeSets = Collections.EMPTY_LIST;
    private String stamp;

    public Build(Long id, WorkflowStatusEnum status, String project, Long projectId, String workflow, Long workflowId, String stamp) {
        this.id = id;
        this.status = status;
        this.project = project;
        this.projectId = projectId;
        this.workflow = workflow;
        this.workflowId = workflowId;
        this.stamp = stamp;
    }
    
    
    public Long getId() {
        return id;
    }
    
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    
    public String getProject() {
        return project;
    }
    
    public Long getProjectId() {
        return projectId;
    }
    
    public String getWorkflow() {
        return workflow;
    }
    
    public Long getWorkflowId() {
        return workflowId;
    }
    
    /**
     * Returns a read-only view of the stored list; the setter keeps the caller's list as is, so
     * later edits to that list still show through.
     */
    public List getChangeSets() {
        return Collections.unmodifiableList(changeSets);
    }
    void setChangeSets(List changeSets) {
        this.changeSets = changeSets;
    }
    
    public String getStamp() {
        return stamp;
    }
}
