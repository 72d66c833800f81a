/*
 * Produces the source analytic summary reports for one project as a JSON array, collected over the
 * build lives recorded in a requested date range. The dashboard lists the project's build life
 * workflow summaries in the range. Each build life is restored and run through
 * SourceAnalyticReporting, and every report goes into one list for
 * SourceAnalyticSummaryReportJSONRenderer. A nested path passes the same project on to the
 * per-process analytics resource.
 */
package com.torrotix.ubuild.web.rest.reports.analytics.projects;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
import com.torrotix.ubuild.web.rest.buildlife.analytics.SourceAnalyticSummaryReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.analytics.process.ProcessAnalyticsReportCollectionResource;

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

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProjectsAnalyticsReportResource {
    
    /**
     * Set by the collection resource after the lookup and permission check; both the GET and the
     * sub-resource read it.
     */
    Project project;
    
    public ProjectsAnalyticsReportResource(Project project) {
        this.project = project;
    }
    
    /**
     * Without a startDate no lookup runs and the response is an empty JSON array.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAnalyticsJSONForProjects(@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
        SourceAnalyticSummaryReportJSONRenderer renderer = new SourceAnalyticSummaryReportJSONRenderer();
        List<SourceAnalyticSummaryReport> reports = new ArrayList<SourceAnalyticSummaryReport>();
        if (startDate != null) {
            ReportUtils util = new ReportUtils();
            Calendar startDay = util.StringToCalendar(startDate);
            Calendar endDay = util.StringToCalendar(endDate);
            // Pushing the end forward one day and back one millisecond makes the end date
            // inclusive. For example, a calendar parsed to midnight of a given day becomes
            // 23:59:59.999 of that same day.
            if (endDate != null) {
                endDay.add(Calendar.DAY_OF_MONTH, 1);
                endDay.add(Calendar.MILLISECOND, -1);
            }
            // The range bounds are Calendar times, so startDay and endDay must both be non-null at
            // this point.
            BuildLifeWorkflowCaseSummary[] buildLifeSummaries = DashboardFactory.getInstance().getAllBuildLifeWorkflowSummaries(project.getId(), startDay.getTime(), endDay.getTime());
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            // Reports from every build life are added in the order the summaries come back, so
            // entries for different build lives sit side by side in one flat list.
            for (BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary : buildLifeSummaries) {
                BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeWorkflowCaseSummary.getBuildLifeId());
                List<SourceAnalyticSummaryReport> buildLifeReports = reporting.getSummaryReportsOnBuildLife(buildLife);
                reports.addAll(buildLifeReports);
            }
        }
        
        // The renderer receives the list even when it is empty, so the response is a JSON array in
        // every case that reaches this line.
        JSONArray json = renderer.toJSONArray(reports);
        return Response.ok().entity(json).build();
    }
    
    /**
     * The per-process analytics collection is scoped to this resource's project.
     */
    @Path("/build-processes")
    public ProcessAnalyticsReportCollectionResource getTestJSONForProcess() {
        return new ProcessAnalyticsReportCollectionResource(project);
    }
}
