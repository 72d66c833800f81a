package com.torrotix.ubuild.web.rest.reports.coverage.projects;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReporting;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.coverage.CoverageReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.coverage.process.ProcessCoverageReportCollectionResource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The ProjectsCoverageReportResource handles coverage reports on a project.
 */
public class ProjectsCoverageReportResource {
    /**
     * The project this resource serves. It was resolved by name or id and checked for PROJECT_VIEW
     * before this resource was built.
     */
    Project project;
    
    /**
     * Creates a new ProjectsCoverageReportResource for the given project.
     * 
     * @param project the Project
     */
    public ProjectsCoverageReportResource(Project project) {
        this.project = project;
    }
    
    /**
     * This method handles HTTP GET requests. The returned text object is sent to the client,
     * represented by a JSON document containing a list of all coverage reports that
     * satisfy the following inputs: a date range, specified by a start date to an end date
     * 
     * @param startDate The date string for the start of the range
     * @param endDate The date string for the end of the range
     * @return The JSON representation of the document.
     * @throws PersistenceException
     * @throws JSONException
     * @throws ParseException 
     */
    @GET
    @Produces("application/json")
    public Response getCoverageJSONForProjects(@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
        // Initialize services and arrays
        CoverageReportJSONRenderer renderer = new CoverageReportJSONRenderer();
        // Stays empty when no startDate is given, so the response is then totalReports 0 with an
        // empty reports array.
        List<CoverageReport> reports = new ArrayList<CoverageReport>();
        
        // Get the ids of the build lives for the date range
        if (startDate != null) {
            ReportUtils util = new ReportUtils();
            Calendar startDay = util.StringToCalendar(startDate);
            Calendar endDay = util.StringToCalendar(endDate);
            if (endDate != null) {
                endDay.add(Calendar.DAY_OF_MONTH, 1);
                endDay.add(Calendar.MILLISECOND, -1);
            }
            // Unlike the process resource, this takes build lives from every process of the
            // project, selected by project id and the date range.
            BuildLifeWorkflowCaseSummary[] buildLifeSummaries = DashboardFactory.getInstance().getAllBuildLifeWorkflowSummaries(project.getId(), startDay.getTime(), endDay.getTime());

            // Obtain reports on the build lives
            CoverageReporting reporting = new CoverageReporting();
            for (BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary : buildLifeSummaries) {
                // Each summary is restored to a full BuildLife because coverage reports are
                // fetched per build life.
                BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeWorkflowCaseSummary.getBuildLifeId().longValue());
                List<CoverageReport> buildLifeReports = reporting.getReportsOnBuildLife(buildLife);
                // Reports are appended build life by build life, so the output keeps the order of
                // the summaries.
                reports.addAll(buildLifeReports);
            }
        }
        JSONObject json = renderer.toJSON(reports);
        return Response.ok().entity(json).build();
    }
    
    @Path("/build-processes")
    public ProcessCoverageReportCollectionResource getTestJSONForProcess() {
        return new ProcessCoverageReportCollectionResource(project);
    }
}
