/*
 * Root of the issue reports; the /projects path hands off to a new collection resource that
 * resolves projects by id or name.
 */
package com.torrotix.ubuild.web.rest.reports.issue;

import com.torrotix.ubuild.web.rest.reports.issue.projects.ProjectsIssueReportCollectionsResource;

import javax.ws.rs.Path;

/**
 * Container for root issue report resources
 */
public class IssueReportResource {
    
    @Path("/projects")
    public ProjectsIssueReportCollectionsResource getProjects() {
        return new ProjectsIssueReportCollectionsResource();
    }

}
