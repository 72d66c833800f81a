/*
 * Turns a project identifier from the URL path into a project coverage resource. findProject first
 * tries the identifier as an id converted by RestUtils, and otherwise treats it as a project name.
 * It restores the project and asserts PROJECT_VIEW permission on it. getProject then passes
 * NOT_FOUND and a translated message to the exception factory when no project comes back.
 */
package com.torrotix.ubuild.web.rest.reports.coverage.projects;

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

public class ProjectsCoverageReportCollectionsResource {
    
    @Path("/{id}")
    public ProjectsCoverageReportResource getProject(@PathParam("id") String projectIdentifier) {
        Project project = findProject(projectIdentifier);
        
        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        ProjectsCoverageReportResource resource = new ProjectsCoverageReportResource(project);

        return resource;
    }

    Project findProject(String projectIdentifier) {
        Project project = null;
        
        RestUtils utils = new RestUtils();
        Long projectId = utils.toId(projectIdentifier);

        try {
            // A null id means the identifier did not convert, so the same string is looked up as a
            // name instead.
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            else {
                project = ProjectFactory.getInstance().restoreForName(projectIdentifier);
                // A name with no matching project leaves project null, which getProject reports as
                // NOT_FOUND.
                if (project != null) {
                    Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                }
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("ProjectRestorationError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }

}
