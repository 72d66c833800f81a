/*
 * Routes /reports to six report areas: tests, builds, commits, issues, coverage and analytics.
 * Each locator returns a new resource built without arguments on every request, so the
 * sub-resources share no state through this class.
 */
package com.torrotix.ubuild.web.rest.reports;

import com.torrotix.ubuild.web.rest.reports.analytics.AnalyticsReportResource;
import com.torrotix.ubuild.web.rest.reports.build.BuildReportResource;
import com.torrotix.ubuild.web.rest.reports.commit.CommitReportResource;
import com.torrotix.ubuild.web.rest.reports.coverage.CoverageReportResource;
import com.torrotix.ubuild.web.rest.reports.issue.IssueReportResource;
import com.torrotix.ubuild.web.rest.reports.test.TestReportResource;

import javax.ws.rs.Path;

@Path("/reports")
public class ReportResource {

	public ReportResource() {

	}

	@Path("/tests")
	public TestReportResource getTestData() {
		return new TestReportResource();
	}

	@Path("/builds")
	public BuildReportResource getBuildData() {
		return new BuildReportResource();
	}

	@Path("/commits")
	public CommitReportResource getCommitData() {
		return new CommitReportResource();
	}

	@Path("/issues")
	public IssueReportResource getIssueData() {
		return new IssueReportResource();
	}

	@Path("/coverage")
	public CoverageReportResource getCoverageData() {
		return new CoverageReportResource();
	}

	/**
	 * Analytics adds one more level, so its projects resource is reached at
	 * /reports/analytics/projects.
	 */
	@Path("/analytics")
	public AnalyticsReportResource getAnalyticsData() {
		return new AnalyticsReportResource();
	}

}
