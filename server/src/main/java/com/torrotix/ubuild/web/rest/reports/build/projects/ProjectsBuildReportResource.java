/*
 * Serves build statistics for one resolved project as JSON. The project's per-day build counts and
 * average build times are fetched from MetricsFactory, then merged by index through
 * ProjectsBuildReportJSONRenderer. A nested path leads on to the project's individual build
 * processes.
 */
package com.torrotix.ubuild.web.rest.reports.build.projects;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.metrics.MetricsFactory;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.web.rest.reports.build.process.ProcessBuildReportCollectionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ProjectsBuildReportResource {
    
    Project project;
    
    public ProjectsBuildReportResource(Project project) {
        this.project = project;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildJSONForProjects() throws PersistenceException, JSONException {
        
        ProjectsBuildReportJSONRenderer renderer = new ProjectsBuildReportJSONRenderer();
        
        // Both series use a Handle for the same project, so the renderer's index pairing matches
        // day to day.
        SeriesDataPoint builds[] = MetricsFactory.getInstance().getBuildsPerDayForProject(Handle.valueOf(project));
        
        SeriesDataPoint times[] = MetricsFactory.getInstance().getAvgBuildTimesPerDayForProject(Handle.valueOf(project));
        
        JSONArray array = renderer.toJSON(builds, times);

        return Response.ok().entity(array).build();
    }
    
    /**
     * The process collection receives this project, so a process id from another project is
     * refused there.
     */
    @Path("/build-processes")
    public ProcessBuildReportCollectionResource getTestJSONForProcess() {
        return new ProcessBuildReportCollectionResource(project);
    }
}
