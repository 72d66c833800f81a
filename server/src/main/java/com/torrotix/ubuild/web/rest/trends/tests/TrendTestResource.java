/*
 * Serves test-report figures as JSON for build lives given by numeric id in the path. getTests
 * restores one build life and returns the counts of its report with the requested name, or a 404
 * when none matches. getTestsSince asks TestTrendHelper for the chart reports between the 'since'
 * and current build lives, and turns each into a point with the day its build life started and a
 * label. Both endpoints restore build lives through findBuildLife, which turns a persistence
 * failure into a 500 response. Both also use toJSON, which fixes the field names clients read.
 */
package com.torrotix.ubuild.web.rest.trends.tests;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestTrendHelper;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.text.SimpleDateFormat;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Test results of one named report: on a single build life, or one point per build life
 * between a 'since' build life and the current one.
 */
public class TrendTestResource {

    @GET
    @Path("/{name}/{curr}")
    @Produces({"application/json"})
    public Response getTests(@PathParam("name") String reportName, @PathParam("curr") String currId)
            throws PersistenceException, JSONException {
        TestReport report = null;
        // The loop does not stop at a match, so when several reports share the name the last one
        // in the list is used.
        for (TestReport rep : findBuildLife(currId).getTestReportList()) {
            if (rep.getName().equals(reportName)) {
                report = rep;
            }
        }
        // No report of that name on this build life is answered as a 404 with the translated
        // ReportNotFound message naming the report.
        if (report == null) {
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND,
                TranslateMessage.translate("ReportNotFound", reportName));
        }
        return Response.ok().entity(toJSON(report)).build();
    }

    @GET
    @Path("/{name}/{curr}/since/{since}")
    @Produces({"application/json"})
    public Response getTestsSince(@PathParam("name") String reportName, @PathParam("curr") String currId,
            @PathParam("since") String sinceId) throws PersistenceException, JSONException {
        BuildLife curr = findBuildLife(currId);
        BuildLife since = findBuildLife(sinceId);
        JSONArray result = new JSONArray();
        // Each chart report's build life is restored again by its own id to reach its start date
        // and stamp, so one request costs one restore per point plus the two above.
        for (TestReport report : TestTrendHelper.getTestTrends(curr, since, reportName).getReportsForChart()) {
            BuildLife buildLife = findBuildLife(report.getBuildLifeId());
            JSONObject json = toJSON(report);
            // The day is written as a four-digit year, month and day joined by dashes, using the
            // server's default time zone.
            json.put("day", new SimpleDateFormat("yyyy-MM-dd").format(buildLife.getStartDate()));
            String stamp = buildLife.getLatestStampValue();
            // The label prefers the build life's latest stamp, so a life stamped "1.4" is labelled
            // "1.4"; a null or empty stamp falls back to the build life id.
            json.put("life", stamp != null && stamp.length() > 0 ? stamp : report.getBuildLifeId());
            result.put(json);
        }
        return Response.ok().entity(result).build();
    }

    /**
     * Both endpoints share these field names, so renaming one changes the JSON for single reports
     * and trend points alike.
     */
    public JSONObject toJSON(TestReport report) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("suites", report.getNumberOfSuites());
        json.put("tests", report.getNumberOfTests());
        json.put("successes", report.getNumberOfSuccesses());
        json.put("failures", report.getNumberOfFailures());
        json.put("duration", report.getDuration());
        json.put("successPercentage", report.getSuccessPercentage());
        return json;
    }

    private BuildLife findBuildLife(String buildLifeIdentifier) {
        BuildLife buildLife = null;
        // The identifier must be decimal text; Long.valueOf rejects anything else with
        // NumberFormatException before any lookup is made.
        Long buildLifeId = Long.valueOf(buildLifeIdentifier);
        try {
            buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("BuildLifeRestorationForException", buildLifeIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        return buildLife;
    }
}
