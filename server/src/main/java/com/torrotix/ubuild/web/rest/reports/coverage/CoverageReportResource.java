/*
 * Routes requests under /projects to a new project coverage collection sub-resource, which is
 * created on each call.
 */
package com.torrotix.ubuild.web.rest.reports.coverage;

import com.torrotix.ubuild.web.rest.reports.coverage.projects.ProjectsCoverageReportCollectionsResource;

import javax.ws.rs.Path;

public class CoverageReportResource {

    @Path("/projects")
    public ProjectsCoverageReportCollectionsResource getProjects() {
        return new ProjectsCoverageReportCollectionsResource();
    }
}
