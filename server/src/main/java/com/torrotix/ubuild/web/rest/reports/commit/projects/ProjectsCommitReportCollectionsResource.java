/*
 * Entry point for project commit reports: a plain GET returns per-day commit and change counts
 * with no project filter, and /{id} resolves a project for the per-project report. A project is
 * found by id or, when the identifier does not convert to an id, by name; PROJECT_VIEW is asserted
 * on a restored project before it reaches ProjectsCommitReportResource. Persistence failures
 * during lookup become a 500 response and an unknown project becomes a 404.
 */
package com.torrotix.ubuild.web.rest.reports.commit.projects;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.rest.reports.commit.CommitReportJSONRenderer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProjectsCommitReportCollectionsResource {

    public ProjectsCommitReportCollectionsResource() {
    }

    @GET
    @Produces("application/json")
    public Response getProject() throws PersistenceException, JSONException {
        
        CommitReportJSONRenderer renderer = new CommitReportJSONRenderer();
        SeriesDataPoint[] commits = null;
        SeriesDataPoint[] changes = null;

        commits = SourceChangeReportingFactory.getInstance().getCommitsPerDay();
        changes = SourceChangeReportingFactory.getInstance().getChangesPerDay();

        // No change sets are passed, so this overall report carries counts but never a details
        // array.
        JSONArray array = renderer.toJSON(commits, changes, null);
        return Response.ok().entity(array).build();
    }
    
    @Path("/{id}")
    public ProjectsCommitReportResource getProject(@PathParam("id") String projectIdentifier) {
        // findProject can return null for an unknown name; that case is turned into NOT_FOUND
        // below.
        Project project = findProject(projectIdentifier);
        ProjectsCommitReportResource resource = new ProjectsCommitReportResource(project);

        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        return resource;
    }

    Project findProject(String projectIdentifier) {
        Project project = null;
        RestUtils utils = new RestUtils();
        // When toId yields an id the project is restored by it; when it yields null the raw
        // identifier is tried as a project name.
        Long projectId = utils.toId(projectIdentifier);
    
        try {
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
                // The permission check runs on the restored project before it is returned to the
                // caller.
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            else {
                // look by name
                project = ProjectFactory.getInstance().restoreForName(projectIdentifier);
                // On the name path the permission is asserted only when a project was found,
                // leaving the null case to the caller's 404.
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
