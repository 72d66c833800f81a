/*
 * Serves build statistics for one build process as JSON. It fetches per-day build counts and
 * per-day average build times for the workflow from MetricsFactory, and
 * ProcessBuildReportJSONRenderer merges them by index into day, count and duration entries.
 */
package com.torrotix.ubuild.web.rest.reports.build.process;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.metrics.MetricsFactory;
import com.torrotix.ubuild.metrics.SeriesDataPoint;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProcessBuildReportResource {
    
    Workflow process;
    
    public ProcessBuildReportResource(Workflow process) {
        this.process = process;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildJSONForProcess() throws PersistenceException, JSONException {
        ProcessBuildReportJSONRenderer renderer = new ProcessBuildReportJSONRenderer();       
        // Both series are requested for the same workflow handle, so the renderer can pair them by
        // position.
        SeriesDataPoint[] builds = MetricsFactory.getInstance().getBuildsPerDayForWorkflow(Handle.valueOf(process));
         
        SeriesDataPoint[] times = MetricsFactory.getInstance().getAvgBuildTimesPerDayForWorkflow(Handle.valueOf(process));
        JSONArray array = renderer.toJSON(builds, times);
        return Response.ok().entity(array).build();
    }
}
