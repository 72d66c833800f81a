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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One saved report: GET gives it, PUT changes it, DELETE removes it.
 */
public class ReportResource {
    private final ReportFactory reportFactory;
    private final ReportJSONProvider provider = new ReportJSONProvider();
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
