/*
 * Root of the test reports; the /projects path hands off to a new project test report collection.
 */
package com.torrotix.ubuild.web.rest.reports.test;

import com.torrotix.ubuild.web.rest.reports.test.projects.ProjectsTestReportCollectionsResource;

import javax.ws.rs.Path;

public class TestReportResource {

	@Path("/projects")
	public ProjectsTestReportCollectionsResource getProjects() {
		return new ProjectsTestReportCollectionsResource();
	}
}
