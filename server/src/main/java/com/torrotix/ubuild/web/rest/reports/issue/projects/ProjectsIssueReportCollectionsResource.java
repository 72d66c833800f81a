/*
 * Resolves the {id} path segment of the project issue reports to a project and wraps it in a
 * project issue report resource. findProject tries a numeric id first and otherwise a project
 * name, checks view permission on any project it finds, and returns null when none matches.
 * getProject turns that null into a 404, and a persistence failure becomes a 500.
 */
package com.torrotix.ubuild.web.rest.reports.issue.projects;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Collection for project resources
 */
public class ProjectsIssueReportCollectionsResource {
    
    @Path("/{id}")
    public ProjectsIssueReportResource getProject(
            @PathParam("id") String projectIdentifier) {
        // get the project
        Project project = findProject(projectIdentifier);
        
        // findProject returns null for an unknown name, so this is where a missing project becomes
        // a 404.
        if (project == null) {
            String message = TranslateMessage.translate(
                    "ProjectNotFoundForIdError", projectIdentifier);
            WebApplicationExceptionFactory.
                    throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        ProjectsIssueReportResource resource = 
            new ProjectsIssueReportResource(project);
        return resource;
    }
    
    
    /**
     * Find the project by either id or name
     * 
     * @param projectIdentifier    the project's id or name
     * 
     * @return
     *      The project; null if not found
     */
    Project findProject(String projectIdentifier) {
        Project project = null;
        
        RestUtils utils = new RestUtils();
        Long projectId = utils.toId(projectIdentifier);
        
        try {
            // A non-null id means the identifier converted to an id, so the name lookup is
            // skipped, even for a project whose name is that same text.
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
                Authority.getInstance().assertPermission(
                        project, UBuildAction.PROJECT_VIEW);
            }
            else {
                project = ProjectFactory.getInstance().
                        restoreForName(projectIdentifier);
                // Permission is checked only on a project that was found, leaving null for the
                // caller to report.
                if (project != null) {
                    Authority.getInstance().assertPermission(
                            project, UBuildAction.PROJECT_VIEW);
                }
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate(
                    "ProjectRestorationError", projectIdentifier);
            WebApplicationExceptionFactory.
                    throwTextException(
                            Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }
}
