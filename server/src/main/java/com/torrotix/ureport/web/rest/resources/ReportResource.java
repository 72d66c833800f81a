/*
 * Serves one saved report, which ReportCollectionResource sets through setReport before returning
 * this instance as a sub-resource. GET converts the report to JSON. PUT checks the resulting name,
 * applies the JSON and saves. DELETE removes the report and answers 204 with no body. Both PUT and
 * DELETE require REPORT_EDIT.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.web.rest.providers.ReportJSONProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One saved report: GET gives it, PUT changes it, DELETE removes it.
 */
public class ReportResource {
    private final ReportFactory reportFactory;
    private final ReportJSONProvider provider = new ReportJSONProvider();
    /**
     * Null until setReport is called, and every handler dereferences it.
     */
    private Report report;

    public ReportResource(ReportFactory reportFactory) {
        this.reportFactory = reportFactory;
    }

    /**
     * Sets the report this resource answers for.
     */
    void setReport(Report report) {
        this.report = report;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getReport() throws JSONException {
        return provider.toJSON(report);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateReport(JSONObject json) throws JSONException {
        Authority.getInstance().assertPermission(UBuildAction.REPORT_EDIT);
        // Checked before the report changes: the request's unit of work commits even a rejected
        // PUT, and a query after a change would flush it first.
        String name = json.has("name") ? json.optString("name") : report.getName();
        // The name kept after the PUT is the JSON's name if present, otherwise the current one. It
        // is rejected if blank or if a report with another id holds it, so a report may keep its
        // own name. For example, with report 5 named A, PUT {"name": "B"} while report 7 is named
        // B gives 400. PUT {"description": "x"} looks up A, finds report 5 itself, and passes.
        Report named = reportFactory.getReportByName(name);
        if (StringUtils.isBlank(name) || (named != null && !named.getId().equals(report.getId()))) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("A report needs a name of its own.").type(MediaType.TEXT_PLAIN_TYPE).build());
        }
        provider.fromJSON(json, report);
        reportFactory.saveReport(report);
        return provider.toJSON(report);
    }

    @DELETE
    public Response deleteReport() {
        Authority.getInstance().assertPermission(UBuildAction.REPORT_EDIT);
        reportFactory.deleteReport(report);
        return Response.noContent().build();
    }
}
