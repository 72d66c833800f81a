/*
 * Resolves the {id} segment of the project analytics reports to a project and passes it to a
 * ProjectsAnalyticsReportResource, which builds the JSON. The identifier is read as a numeric id
 * when RestUtils.toId accepts it, and otherwise as a project name. If no project matches, the
 * caller gets a translated NOT_FOUND text response. A persistence failure during lookup gives
 * INTERNAL_SERVER_ERROR instead.
 */
package com.torrotix.ubuild.web.rest.reports.analytics.projects;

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

public class ProjectsAnalyticsReportCollectionsResource {

    @Path("/{id}")
    public ProjectsAnalyticsReportResource getProject(@PathParam("id") String projectIdentifier) {

        Project project = findProject(projectIdentifier);
        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        ProjectsAnalyticsReportResource resource = new ProjectsAnalyticsReportResource(project);

        return resource;
    }

    
    /**
     * Returns null when nothing matches, so the caller's 404 check covers both the id and the name
     * lookup. The PROJECT_VIEW permission check runs only on a found project, so a missing project
     * is reported as not found rather than forbidden.
     */
    Project findProject(String projectIdentifier) {
        Project project = null;
        RestUtils utils = new RestUtils();
        // A null result here means the identifier is not treated as an id, and the branch below
        // looks it up by name instead.
        Long projectId = utils.toId(projectIdentifier);
        try {
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
            }
            else {
                project = ProjectFactory.getInstance().restoreForName(projectIdentifier);
            }
            if (project != null) {
                Authority.getInstance().assertPermission(project,
                    UBuildAction.PROJECT_VIEW);
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("ProjectRestorationError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }
    
}
