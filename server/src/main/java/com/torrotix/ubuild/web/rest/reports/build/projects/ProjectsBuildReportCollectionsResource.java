/*
 * Entry point for project build reports. A bare GET returns per-day build counts and average build
 * times across all projects as JSON. The {id} segment resolves one project, by numeric id or else
 * by name, checks PROJECT_VIEW on it and hands it to a ProjectsBuildReportResource. A missing
 * project answers NOT_FOUND, and a lookup failure answers INTERNAL_SERVER_ERROR, each with a
 * translated message.
 */
package com.torrotix.ubuild.web.rest.reports.build.projects;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.metrics.MetricsFactory;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProjectsBuildReportCollectionsResource {
    
    /**
     * This GET is not limited to any project, and it makes no permission check in this method.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProject() throws PersistenceException, JSONException {
        
        ProjectsBuildReportJSONRenderer renderer = new ProjectsBuildReportJSONRenderer();
        
        // The two series come from separate calls; the renderer pairs them by index and takes the
        // day from the count series.
        SeriesDataPoint builds[] = MetricsFactory.getInstance().getBuildsPerDay();
        SeriesDataPoint times[] = MetricsFactory.getInstance().getAvgBuildTimesPerDay();
        
        JSONArray array = renderer.toJSON(builds, times);

        return Response.ok().entity(array).build();
    }
    
    /**
     * Same method name as the GET above, told apart by parameters. This one has no HTTP method, so
     * it acts as a sub-resource locator for a single project.
     */
    @Path("/{id}")
    public ProjectsBuildReportResource getProject(@PathParam("id") String projectIdentifier) {
        Project project = findProject(projectIdentifier);
        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        ProjectsBuildReportResource resource = new ProjectsBuildReportResource(project);

        return resource;
    }
    
    /**
     * Returns null if neither the id lookup nor the name lookup finds a project. The permission
     * check runs only on a project that was found.
     */
    Project findProject(String projectIdentifier) {
        Project project = null;
        RestUtils utils = new RestUtils();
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
            // The message key differs from the one used by the analytics collection resource for
            // the same failure.
            String message = TranslateMessage.translate("ProjectsRestorationByIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }
}
