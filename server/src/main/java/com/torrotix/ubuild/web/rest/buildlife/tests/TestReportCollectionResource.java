/*
 * Serves, as a JAX-RS GET subresource, the test reports for one build life: TestReporting fetches
 * them and TestReportJSONRenderer renders them as one JSON object.
 */
package com.torrotix.ubuild.web.rest.buildlife.tests;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.web.rest.reports.test.TestReportJSONRenderer;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class TestReportCollectionResource {

    private final BuildLife buildLife;


    public TestReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }


    @GET
    @Produces("application/json")
    public Response getReports() throws Exception {
        // A new TestReporting and a new renderer are created per request. The whole report list
        // goes to the renderer, which returns a JSON object rather than an array.
        List<TestReport> reports = new TestReporting().getReportsOnBuildLife(buildLife);
        JSONObject json = new TestReportJSONRenderer().toJSON(reports);

        return Response.ok().entity(json).build();
    }
}
