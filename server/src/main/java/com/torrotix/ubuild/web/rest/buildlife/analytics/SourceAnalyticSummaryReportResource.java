/*
 * Serves one analytic summary report. The root returns the full report with its summaries under
 * "findings", and /summaries returns the summaries alone in a records wrapper.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummary;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticSummaryReportResource {
    private final SourceAnalyticSummaryReport report;

    public SourceAnalyticSummaryReportResource(SourceAnalyticSummaryReport report) {
        this.report = report;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReport(@Context UriInfo uriInfo) throws Exception {
        JSONObject json = new SourceAnalyticSummaryReportJSONRenderer().toJSON(report);
        return Response.ok().entity(json).build();
    }

    @Path("/summaries")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReportFindings(@Context UriInfo uriInfo) throws Exception {

        // Wrapping the summaries array and passing its size as the total makes totalRecords always
        // equal the number of records. With five summaries the reply has totalRecords 5 and five
        // records.
        List<SourceAnalyticSummary> findings = Arrays.asList(report.getSummaries());
        JSONObject json = new SourceAnalyticSummaryJSONRenderer().toRecordsJSON(findings, findings.size());
        return Response.ok().entity(json).build();
    }


}
