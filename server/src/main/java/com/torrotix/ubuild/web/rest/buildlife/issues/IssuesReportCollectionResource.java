/*
 * Serves a build life's issue list as one JSON object on GET. The list comes from the BuildLife
 * given at construction, and IssueReportJSONRenderer decides the whole output shape.
 */
package com.torrotix.ubuild.web.rest.buildlife.issues;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.web.rest.reports.issue.IssueReportJSONRenderer;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class IssuesReportCollectionResource {

    private final BuildLife buildLife;

    public IssuesReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces({"application/json"})
    public Response getReports() throws Exception {
        List<Issue> reports = buildLife.getIssueList();
        JSONObject json = new IssueReportJSONRenderer().toJSON(reports);
        return Response.ok().entity(json).build();
    }
}
