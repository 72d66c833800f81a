/*
 * Lists the saved reports, creates new ones and routes /{name} to a ReportResource, with JSON
 * conversion in both directions going through the ReportJSONProvider given at construction.
 * Creation fills a new Report from the JSON, checks its name, saves it and answers with its JSON.
 * A named lookup sets the found report on the one shared ReportResource instance before returning
 * it, so that instance acts on the report looked up last.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.web.rest.providers.ReportJSONProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The saved reports: GET lists them, POST saves a new one, /{name} is one of them.
 */
public class ReportCollectionResource {
    private final ReportFactory reportFactory;
    private final ReportJSONProvider provider;
    private final ReportResource reportResource;

    public ReportCollectionResource(ReportFactory reportFactory, ReportJSONProvider provider,
            ReportResource reportResource) {
        this.reportFactory = reportFactory;
        this.provider = provider;
        this.reportResource = reportResource;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getReports() throws JSONException {
        JSONArray array = new JSONArray();
        for (Report report : reportFactory.getReports()) {
            array.put(provider.toJSON(report));
        }
        return array;
    }

    /**
     * A report needs a name that no other report has: else 400.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createReport(JSONObject json) throws JSONException {
        Authority.getInstance().assertPermission(UBuildAction.REPORT_CREATE);
        Report report = new Report();
        // A fresh Report receives only the members the JSON carries, and fromJSON never reads an
        // id.
        provider.fromJSON(json, report);
        // isBlank rejects a missing, empty or whitespace-only name. Posting {"name": "Weekly"}
        // while a report named Weekly exists also gives 400, and nothing is saved.
        if (StringUtils.isBlank(report.getName()) || reportFactory.getReportByName(report.getName()) != null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("A report needs a name of its own.").type(MediaType.TEXT_PLAIN_TYPE).build());
        }
        reportFactory.saveReport(report);
        // This is built after saveReport, so the answer shows the report as it stands once saved.
        return provider.toJSON(report);
    }

    @Path("/{name}")
    public ReportResource getReport(@PathParam("name") String name) {
        // Reports are found here by name, not by id, and an unknown name gives 404.
        Report report = reportFactory.getReportByName(name);
        if (report == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        reportResource.setReport(report);
        return reportResource;
    }
}
