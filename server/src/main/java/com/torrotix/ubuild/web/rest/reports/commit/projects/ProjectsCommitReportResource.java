/*
 * Serves the commit report for one project as JSON and opens the /build-processes sub-path scoped
 * to that project. The report follows the per-process one: a startDate query parameter switches to
 * counts and change sets between startDate and endDate, otherwise whole-series per-day counts are
 * fetched with no change sets. The project is set by the constructor and shared by both methods.
 */
package com.torrotix.ubuild.web.rest.reports.commit.projects;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.commit.CommitReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.commit.process.ProcessCommitReportCollectionResource;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProjectsCommitReportResource {
    Project project;

    public ProjectsCommitReportResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces("application/json")
    public Response getCommitJSONForProjects(@QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
        
        CommitReportJSONRenderer renderer = new CommitReportJSONRenderer();
        SeriesDataPoint[] commits = null;
        SeriesDataPoint[] changes = null;
        List<ChangeSet> changeSets = null;

        Calendar startDay = null;
        Calendar endDay = null;
        
        // endDate is read only when startDate is present; both strings are parsed with
        // ReportUtils.StringToCalendar.
        if (startDate != null) {
            ReportUtils util = new ReportUtils();
            startDay = util.StringToCalendar(startDate);
            endDay = util.StringToCalendar(endDate);
            // Change sets take Date bounds while the per-day counts take Calendars; the renderer
            // later attaches a change set to a day when its change date string equals the day
            // name, ignoring case.
            changeSets = SourceChangeReportingFactory.getInstance()
                .getChangeSetsForProjectBetweenDates(project, startDay.getTime(), endDay.getTime());
            commits = SourceChangeReportingFactory.getInstance()
                .getCommitsPerDayForProjectBetweenDates(project, startDay, endDay);
            changes = SourceChangeReportingFactory.getInstance()
                .getChangesPerDayForProjectBetweenDates(project, startDay, endDay);
        }
        else {
            // Without dates changeSets remains null, so no day in the output carries details.
            commits = SourceChangeReportingFactory.getInstance().getCommitsPerDayForProject(project);
            changes = SourceChangeReportingFactory.getInstance().getChangesPerDayForProject(project);
        }

        JSONArray array = renderer.toJSON(commits, changes, changeSets);
        return Response.ok().entity(array).build();
    }
    
    @Path("/build-processes")
    public ProcessCommitReportCollectionResource getCommitJSONForProcess() {
        // Passes the same project on, so each process requested under it is checked against this
        // project.
        return new ProcessCommitReportCollectionResource(project);
    }
}
