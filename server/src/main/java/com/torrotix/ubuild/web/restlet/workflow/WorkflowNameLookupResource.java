/*
 * Answers a GET that names a workflow by project name and workflow name, and returns that
 * workflow's build lives as XML through WorkflowBuildLifeListSaxRepresentation. The lookup
 * succeeds only when both names are given, the project exists and the named workflow in it is
 * originating. Otherwise the reply is 404 with an XML exception body. The caller must pass the
 * PROJECT_VIEW check on the workflow's project, and any exception is logged and returned as a 500.
 */
package com.torrotix.ubuild.web.restlet.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * A resource to get a list of build lives for a workflow 
 */
public class WorkflowNameLookupResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(
        WorkflowNameLookupResource.class );

    @Get
    public Representation getBuildLives() {
        String projectName = getRequestAttribute("projectName");
        String workflowName = getRequestAttribute("workflowName");
        Representation result;

        try {
            Workflow workflow = lookupWorkflow(projectName, workflowName);
            if (workflow != null) {
                Project project = workflow.getProject();
                if (project != null) {
                    // Permission is checked only when the workflow has a project; an exception
                    // thrown by assertPermission is caught below and becomes a 500.
                    Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                }

                result = new WorkflowBuildLifeListSaxRepresentation(workflow);
            }
            else {
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                result = new ExceptionSaxRepresentation(new Exception(TranslateMessage.translate("ProcessNotFoundError")));
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }

        return result;
    }

    
    /**
     * Returns null instead of throwing for each not-found case, so all of them end in the same 404
     * in getBuildLives.
     */
    protected Workflow lookupWorkflow(String projectName, String workflowName) throws PersistenceException {
        Workflow result = null;
        
        // A missing request attribute arrives as null and short-circuits the lookup to a null
        // result.
        if (projectName != null && workflowName != null) {
            ProjectFactory projectFactory = ProjectFactory.getInstance();
            WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
            
            Project project = projectFactory.restoreForName(projectName);
    
            if (project != null) {
                Workflow workflow = workflowFactory.restoreForProjectAndWorkflowName(project, workflowName);
                // A workflow that exists but is not originating is treated the same as one that
                // does not exist.
                if ((workflow != null) && (workflow.isOriginating())) {
                    result = workflow;
                }
            }
        }
        
        return result;
    }
}
