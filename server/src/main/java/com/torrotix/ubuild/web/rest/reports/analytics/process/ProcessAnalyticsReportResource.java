/*
 * Serves, as JSON, the source analytic summary reports of one build process over a date range. The
 * start and end date strings are parsed to calendars, and the dashboard is asked for the process's
 * build life summaries in that range. Each summary's build life is restored, and its reports are
 * appended to one list. That list is rendered as a single JSON array.
 */
package com.torrotix.ubuild.web.rest.reports.analytics.process;

import com.torrotix.ubuild.dashboard.BuildLifeSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
import com.torrotix.ubuild.web.rest.buildlife.analytics.SourceAnalyticSummaryReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProcessAnalyticsReportResource {

    Workflow process;

    public ProcessAnalyticsReportResource(Workflow process) {
        this.process = process;
    }

    /**
     * Returns the source analytic summary reports of the build lives of this
     * process between the given dates. Without a start date the array is empty.
     */
    @GET
    @Produces("application/json")
    public Response getAnalyticsJSONForProcess(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate) throws PersistenceException, JSONException, ParseException {
        SourceAnalyticSummaryReportJSONRenderer renderer = new SourceAnalyticSummaryReportJSONRenderer();
        List<SourceAnalyticSummaryReport> reports = new ArrayList<SourceAnalyticSummaryReport>();
        // Without a start date nothing is queried and the array is empty, even when an end date is
        // given.
        if (startDate != null) {
            ReportUtils util = new ReportUtils();
            // A date not in yyyy-MM-dd form makes parse throw ParseException, which propagates out
            // of this method.
            Calendar startDay = util.StringToCalendar(startDate);
            // The end date parses to midnight at its start, so it is moved to the last moment of
            // that day to take in builds later that same day.
            Calendar endDay = util.StringToCalendar(endDate);
            // Only a parsed end date is shifted. A missing end date yields the current time, which
            // is used unchanged as the upper bound.
            if (endDate != null) {
                endDay.add(Calendar.DAY_OF_MONTH, 1);
                endDay.add(Calendar.MILLISECOND, -1);
            }
            
            // Project and process narrow the query to this process; the five arguments after the
            // dates are passed as null.
            BuildLifeSummary[] buildLifeSummaries = 
                    DashboardFactory.getInstance().getBuildLifeSummariesWithDates(
                        process.getProject(), 
                        process, 
                        startDay.getTime(), 
                        endDay.getTime(),
                        null,
                        null,
                        null,
                        null,
                        null);
            
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            for (BuildLifeSummary buildLifeSummary : buildLifeSummaries) {
                // Each summary supplies only a build life id, so one full BuildLife is restored
                // through the factory per summary in the range.
                BuildLife buildLife = BuildLifeFactory.getInstance()
                        .restore(buildLifeSummary.getBuildLifeId().longValue());
                List<SourceAnalyticSummaryReport> buildLifeReports = reporting.getSummaryReportsOnBuildLife(buildLife);
                // Reports are appended in the order the summaries came back, so the JSON array
                // keeps that order.
                reports.addAll(buildLifeReports);
                
            }
        }

        // The same rendering runs whether or not anything was queried.
        JSONArray json = renderer.toJSONArray(reports);
        return Response.ok().entity(json).build();
    }
}
