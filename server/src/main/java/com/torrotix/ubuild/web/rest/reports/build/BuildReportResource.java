/*
 * Root of the build reports, whose only route, /projects, leads to the project build report
 * collection.
 */
package com.torrotix.ubuild.web.rest.reports.build;

import com.torrotix.ubuild.web.rest.reports.build.projects.ProjectsBuildReportCollectionsResource;

import javax.ws.rs.Path;

public class BuildReportResource {
    
    public BuildReportResource() {
    }
    
    
    @Path("/projects")
    public ProjectsBuildReportCollectionsResource getProjects() {
        return new ProjectsBuildReportCollectionsResource();
    }
}
