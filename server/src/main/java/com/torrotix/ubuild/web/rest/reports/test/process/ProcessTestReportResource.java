/*
 * Serves one workflow's daily test report summaries as JSON. When a startDate query parameter is
 * present, the date range is parsed with ReportUtils and the summaries come from TestReporting.
 * Without it, MetricHelper supplies the default per-process chart data. Either list is rendered by
 * TestReportJSONRenderer into the response body.
 */
package com.torrotix.ubuild.web.rest.reports.test.process;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.test.DailyTestReportSummary;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.web.metric.MetricHelper;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.test.TestReportJSONRenderer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProcessTestReportResource {

    Workflow process;

    public ProcessTestReportResource(Workflow process) {
        this.process = process;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestJSONForProcess(@QueryParam ("startDate") String startDate, @QueryParam ("endDate") String endDate)throws PersistenceException, JSONException, ParseException {
        TestReportJSONRenderer renderer = new TestReportJSONRenderer();

        // This empty list is replaced in both branches below, so it never reaches the renderer as
        // is.
        List<DailyTestReportSummary> reportSummaries = new ArrayList<DailyTestReportSummary>();

        // Only the presence of startDate picks the ranged query; endDate is parsed whatever it
        // holds, including null.
        if(startDate != null) {
            ReportUtils util = new ReportUtils();
            Calendar startDay = util.StringToCalendar(startDate);
            Calendar endDay = util.StringToCalendar(endDate);

            // TestReporting takes the workflow id as a string, so the numeric id is converted with
            // String.valueOf.
            reportSummaries = new TestReporting().getDailyBuildProcessTestReportSummary(String.valueOf(process.getId()), startDay, endDay);
        }else{
            reportSummaries = MetricHelper.chartTestPassagePerDayForProcesses(process);
        }
        JSONObject json = renderer.toDailyTestReportJSON(reportSummaries);

        return Response.ok().entity(json).build();

    }
}
