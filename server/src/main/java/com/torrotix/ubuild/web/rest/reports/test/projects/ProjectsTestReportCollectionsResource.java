/*
 * Root of the project test-report tree. A plain GET returns daily test summaries across projects
 * from MetricHelper. A path segment is resolved to one project, by numeric id or else by name,
 * with a PROJECT_VIEW permission check. The project is then handed to ProjectsTestReportResource,
 * which serves that project's reports and its build-process subtree.
 */
package com.torrotix.ubuild.web.rest.reports.test.projects;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.reporting.test.DailyTestReportSummary;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.metric.MetricHelper;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.rest.reports.test.TestReportJSONRenderer;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectsTestReportCollectionsResource {
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Response getProject() throws PersistenceException, JSONException {

        TestReportJSONRenderer renderer = new TestReportJSONRenderer();

        // No project filter is applied here; MetricHelper decides which projects the summaries
        // cover.
        List<DailyTestReportSummary> reportSummaries = MetricHelper.chartTestPassagePerDay();

        JSONObject json = renderer.toDailyTestReportJSON(reportSummaries);

        return Response.ok().entity(json).build();
    }
	
	@Path("/{id}")
	public ProjectsTestReportResource getProject(@PathParam("id") String projectIdentifier) {
		Project project = findProject(projectIdentifier);
		// A null here means the name lookup found nothing; it is reported as NOT_FOUND rather than
		// a server error.
		if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForIdError", projectIdentifier);
			WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
		}
		ProjectsTestReportResource resource = new ProjectsTestReportResource(project);
		return resource;
	}
	
	/**
     * Retrieves a project based on it's name or identifier
     * Note find by identifier first because names could be numbers
     */
    Project findProject(String projectIdentifier) {
        Project project = null;
        
        RestUtils utils = new RestUtils();
        // When toId yields an id, only the id lookup runs. An identifier that parses as an id is
        // never retried as a name, even if a project with that numeric name exists.
        Long projectId = utils.toId(projectIdentifier);
        try {
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
                // Permission is asserted on the restored project before it is returned to the
                // caller.
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            else {
                project = ProjectFactory.getInstance().restoreForName(projectIdentifier);
                // A missing project skips the permission check and returns null, which the caller
                // turns into NOT_FOUND.
                if (project != null) {
                    Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                }
            }
        } catch (PersistenceException e) {
            // Storage failures become INTERNAL_SERVER_ERROR, kept separate from the not-found
            // case.
            String message = TranslateMessage.translate("ProjectsRestorationByIdError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return project;
    }
}
