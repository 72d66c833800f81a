/*
 * Lists the analytic summary reports of one build life and routes /{name} to a single summary
 * report, reaching reports by name rather than by id. Each request queries SourceAnalyticReporting
 * anew. The listing renders the simple form, with totalRecords set to the list size.
 */
package com.torrotix.ubuild.web.rest.buildlife.analytics;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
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

public class SourceAnalyticSummaryReportCollectionResource {
    private final BuildLife buildLife;

    public SourceAnalyticSummaryReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReports(@Context UriInfo uriInfo) throws Exception {
        List<SourceAnalyticSummaryReport> reports =
                new SourceAnalyticReporting().getSummaryReportsOnBuildLife(this.buildLife);
        JSONObject json = new SourceAnalyticSummaryReportJSONRenderer().toSimpleRecordsJSON(reports, reports.size());
        return Response.ok().entity(json).build();
    }

    @Path("/{name}")
    public SourceAnalyticSummaryReportResource getReport(@PathParam("name") String reportName) throws Exception {

        // The lookup by name returns a list. When several reports share the name, only the first
        // is served and the rest cannot be reached through this path.
        List<?> matchingReports = new SourceAnalyticReporting().
                getSummaryReportOnBuildLife(buildLife, reportName);
        // an unknown name yields no reports and is answered with not found
        SourceAnalyticSummaryReport report = matchingReports.isEmpty() ? null
                : (SourceAnalyticSummaryReport) matchingReports.get(0);

        // A null report leads to a 404 from the factory, with a translated message naming the
        // requested report name and the build life id. A found report is wrapped in a resource
        // that serves its full form and its /summaries.
        if (report == null) {
            String message = TranslateUtil.i18n("SourceAnalyticsSummaryReportNotFoundOnBuildLifeException",
                                                new Object[] {reportName, buildLife.getId()});
            WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
        }

        SourceAnalyticSummaryReportResource resource = new SourceAnalyticSummaryReportResource(report);
        return resource;
    }
}
