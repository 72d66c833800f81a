/*
 * A sub-resource with no path of its own, reached through the analytics locator; it hands
 * /projects to a new projects analytics collection resource on each request.
 */
package com.torrotix.ubuild.web.rest.reports.analytics;

import com.torrotix.ubuild.web.rest.reports.analytics.projects.ProjectsAnalyticsReportCollectionsResource;

import javax.ws.rs.Path;

public class AnalyticsReportResource {

    public AnalyticsReportResource() {

    }

    @Path("/projects")
    public ProjectsAnalyticsReportCollectionsResource getProjects() {
        return new ProjectsAnalyticsReportCollectionsResource();
    }

}
