package com.torrotix.ubuild.web.rest.reports.coverage.process;

import com.torrotix.ubuild.dashboard.BuildLifeSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReporting;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.coverage.CoverageReportJSONRenderer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The ProcessCoverageReportResource handles coverage reports on a process.
 */
public class ProcessCoverageReportResource {
    /**
     * The process this resource serves. The collection passes it in only after the originating and
     * same-project checks.
     */
    Workflow process;
    
    /**
     * Creates a new ProcessCoverageReportResource for the given process.
     * 
     * @param process the Process
     */
    public ProcessCoverageReportResource(Workflow process) {
        this.process = process;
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
    public Response getCoverageJSONForProcess(@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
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
            // The lookup is limited to this process within its project. Both Calendar values are
            // reduced to Dates for the range.
            BuildLifeSummary[] buildLifeSummaries = DashboardFactory.getInstance().getBuildLifeSummariesWithDates(process.getProject(), process, startDay.getTime(), endDay.getTime(), null, null, null, null, null);
            
            // Obtain reports on the build lives
            CoverageReporting reporting = new CoverageReporting();
            for (BuildLifeSummary buildLifeSummary : buildLifeSummaries) {
                // Each summary is restored to a full BuildLife because reports are fetched per
                // build life, not per summary.
                BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeSummary.getBuildLifeId().longValue());
                List<CoverageReport> buildLifeReports = reporting.getReportsOnBuildLife(buildLife);
                // Reports are appended build life by build life, so the output keeps the order of
                // the summaries.
                reports.addAll(buildLifeReports);
            }
        }
        JSONObject json = renderer.toJSON(reports);
        return Response.ok().entity(json).build();
    }
}
