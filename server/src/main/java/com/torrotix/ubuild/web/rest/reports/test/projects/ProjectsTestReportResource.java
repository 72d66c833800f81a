/*
 * Serves test reports for one already resolved project. GET returns daily summaries, either for a
 * startDate/endDate range through TestReporting or as MetricHelper's default chart data. The
 * build-processes path passes the same project on to ProcessTestReportCollectionResource. That
 * resource only accepts workflows belonging to this project.
 */
package com.torrotix.ubuild.web.rest.reports.test.projects;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.reporting.test.DailyTestReportSummary;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.web.metric.MetricHelper;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.test.TestReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.test.process.ProcessTestReportCollectionResource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectsTestReportResource {
    Project project;

    public ProjectsTestReportResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestJSONForProjects(@QueryParam ("startDate") String startDate, @QueryParam ("endDate") String endDate)throws PersistenceException, JSONException, ParseException {
        TestReportJSONRenderer renderer = new TestReportJSONRenderer();

        List<DailyTestReportSummary> reportSummaries = new ArrayList<DailyTestReportSummary>();

        // The ranged query is chosen by startDate alone; endDate is still parsed and passed on.
        if(startDate != null) {
            ReportUtils util = new ReportUtils();
            Calendar startDay = util.StringToCalendar(startDate);
            Calendar endDay = util.StringToCalendar(endDate);

            // Project-level summaries are keyed by the project id in string form.
            reportSummaries = new TestReporting().getDailyProjectTestReportSummary(String.valueOf(project.getId()), startDay, endDay);
        }else{
            reportSummaries = MetricHelper.chartTestPassagePerDayForProjects(project);
        }

        JSONObject json = renderer.toDailyTestReportJSON(reportSummaries);
        return Response.ok().entity(json).build();
    }
    
    /**
     * The project is shared with the child resource so it can reject processes from other
     * projects.
     */
    @Path("/build-processes")
    public ProcessTestReportCollectionResource getTestJSONForProcess() {
        return new ProcessTestReportCollectionResource(project);
    }
}
