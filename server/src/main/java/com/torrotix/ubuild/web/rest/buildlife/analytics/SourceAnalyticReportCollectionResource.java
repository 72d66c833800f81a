/*
 * Lists the source analytic reports of one build life as short JSON objects and routes /{id} to a
 * single report. Both paths query SourceAnalyticReporting anew on each call. The listing passes
 * the list size as the total, so totalRecords always matches the number of records returned.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

public class SourceAnalyticReportCollectionResource {
    private final BuildLife buildLife;

    public SourceAnalyticReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReports(@Context UriInfo uriInfo) throws Exception {
        List<SourceAnalyticReport> reports = new SourceAnalyticReporting().getReportsOnBuildLife(this.buildLife);
        JSONObject json = new SourceAnalyticReportJSONRenderer().toSimpleRecordsJSON(reports, reports.size());
        return Response.ok().entity(json).build();
    }

    @Path("/{id}")
    public SourceAnalyticReportResource getReport(@PathParam("id") String reportId) throws Exception {

        SourceAnalyticReport report = new SourceAnalyticReporting().getReportOnBuildLifeById(buildLife, reportId);
        // When the lookup returns null, the factory is asked for a 404 whose translated message
        // names both the report id and the build life id. Otherwise the report is wrapped in a
        // resource that serves its detail and its findings.
        if (report == null) {
            String message = TranslateUtil.i18n("SourceAnalyticsReportNotFoundOnBuildLifeException",
                                                new Object[] {reportId, buildLife.getId()});
            WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
        }

        SourceAnalyticReportResource resource = new SourceAnalyticReportResource(report);
        return resource;
    }
}
