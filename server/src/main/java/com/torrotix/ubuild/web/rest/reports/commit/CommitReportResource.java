/*
 * Root of the commit report REST tree: its only route hands the /projects sub-path to a new
 * ProjectsCommitReportCollectionsResource on each call.
 */
package com.torrotix.ubuild.web.rest.reports.commit;

import com.torrotix.ubuild.web.rest.reports.commit.projects.ProjectsCommitReportCollectionsResource;

import javax.ws.rs.Path;

public class CommitReportResource {

    public CommitReportResource() {
    }
    
    @Path("/projects")
    public ProjectsCommitReportCollectionsResource getProjects() {
        return new ProjectsCommitReportCollectionsResource();
    }
}
