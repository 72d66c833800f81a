/*
 * Serves one source analytic report. The root returns the full report JSON including its findings,
 * and /findings returns just the findings in a records wrapper.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;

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

public class SourceAnalyticReportResource {
    private final SourceAnalyticReport report;

    public SourceAnalyticReportResource(SourceAnalyticReport report) {
        this.report = report;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReport(@Context UriInfo uriInfo) throws Exception {
        JSONObject json = new SourceAnalyticReportJSONRenderer().toJSON(report);
        return Response.ok().entity(json).build();
    }

    @Path("/findings")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReportFindings(@Context UriInfo uriInfo) throws Exception {

        // The findings array is wrapped as a fixed-size list backed by the array, and its size is
        // passed as the total. totalRecords therefore always equals the number of records; an
        // empty array gives totalRecords 0 and an empty records list.
        List<SourceAnalyticFinding> findings = Arrays.asList(report.getFindings());
        JSONObject json = new SourceAnalyticFindingJSONRenderer().toRecordsJSON(findings, findings.size());
        return Response.ok().entity(json).build();
    }


}
