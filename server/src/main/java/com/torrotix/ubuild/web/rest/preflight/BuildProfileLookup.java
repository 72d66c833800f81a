/*
 * Resolves a build profile from a project identifier and a workflow identifier, either of which
 * may be numeric or a name. The workflow is looked up only inside the resolved project, so the
 * project is always resolved first. Both results are cached on the instance, so repeated calls do
 * no further lookups. A project or workflow that cannot be found ends the lookup with a JSON
 * NOT_FOUND WebApplicationException built by PreflightResource, not with a null return.
 */
package com.torrotix.ubuild.web.rest.preflight;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.preflight.model.ObjectId;

import javax.ws.rs.core.Response;

/**
 * A class for looking up a build profile.
 */
public final class BuildProfileLookup {
    /**
     * Identifiers are fixed at construction; the restored objects below are filled in lazily on
     * first use.
     */
    private final ObjectId projectId;
    private final ObjectId workflowId;
    private Project project;
    private Workflow workflow;
    
    
    /**
     * Constructor.
     * @param projectId the project ID
     * @param workflowId the workflow ID
     */
    public BuildProfileLookup(ObjectId projectId, ObjectId workflowId) {
        this.projectId = projectId;
        this.workflowId = workflowId;
    }
    
    
    /**
     * Does the necessary work to find the build profile.
     * @return the build profile
     * @throws PersistenceException 
     */
    public BuildProfile getBuildProfile() throws PersistenceException {
        // getWorkflow throws rather than returning null, so a null here can only come from a
        // workflow that has no build profile.
        BuildProfile result = null;
        
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            result = workflow.getBuildProfile();
        }
        
        return result;
    }


    /**
    * Get the project information
    * @return the project associated with input parameters
     * @throws PersistenceException 
    */
    private Project getProject() throws PersistenceException {
        // The project is restored only once per instance. A numeric identifier restores by ID, and
        // any other identifier restores by name.
        if (project == null) {
            ProjectFactory projectFactory = ProjectFactory.getInstance();
            if (projectId.isNumeric()) {
                project = projectFactory.restore(projectId.getNumericId());
            }
            else {
                project = projectFactory.restoreForName(projectId.getName());
            }
        }
        
        // This covers both an identifier that matches nothing and a failed restore, and reports
        // either as 404 ProjectNotFoundException.
        if (project == null) {
            throw PreflightResource.newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("ProjectNotFoundException"));
        }
        
        return project;
    }


    /**
     * Returns the cached workflow, or restores it within the project from getProject, which itself
     * throws 404 if the project is missing.
     */
    private Workflow getWorkflow() throws PersistenceException {
        if (workflow == null) {
            Project project = getProject();
            
            if (project != null) {
                WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
                if (workflowId.isNumeric()) {
                    // A numeric workflow ID is global, so the restored workflow still has to be
                    // checked against the project.
                    workflow = workflowFactory.restore(workflowId.getNumericId());
                    // The check compares references. A workflow found by ID but owned by another
                    // project is discarded, so that case reports 404 just like an unknown ID.
                    if (workflow != null && workflow.getProject() != project) {
                        workflow = null;
                    }
                }
                else {
                    // A name lookup is already limited to the project, so it needs no ownership
                    // check.
                    workflow = workflowFactory.restoreForProjectAndWorkflowName(project, workflowId.getName());
                }
            }
        }
        
        // An unresolved workflow becomes 404 WorkflowNotFoundException, and the method never
        // returns null.
        if (workflow == null) {
            throw PreflightResource.newWebApplicationException(Response.Status.NOT_FOUND, TranslateMessage.translate("WorkflowNotFoundException"));
        }
        
        return workflow;
    }
}
