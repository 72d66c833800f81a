/*
 * Serves a build life's code coverage reports as one JSON object on GET. The list comes from the
 * BuildLife given at construction and goes whole to CoverageReportJSONRenderer, which decides the
 * output shape.
 */
package com.torrotix.ubuild.web.rest.buildlife.codecoverage;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.web.rest.reports.coverage.CoverageReportJSONRenderer;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class CodeCoverageReportCollectionResource {
    /**
     * Fixed per instance, so every request to this resource reads from this one build life.
     */
    private final BuildLife buildLife;

    public CodeCoverageReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces({"application/json"})
    public Response getReports() throws Exception {
        List<CoverageReport> reports = buildLife.getCoverageReportList();
        JSONObject json = new CoverageReportJSONRenderer().toJSON(reports);
        return Response.ok().entity(json).build();
    }
}
