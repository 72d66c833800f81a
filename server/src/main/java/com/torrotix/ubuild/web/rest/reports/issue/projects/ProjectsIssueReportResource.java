/*
 * Serves the issue report for a whole project as JSON and also routes to the project's build
 * processes. The GET handler follows the same steps as the per-process report, but it takes
 * workflow case summaries for all of the project's build lives in the date range, looked up by
 * project id. Without startDate it returns an empty report. The /build-processes path passes the
 * same project down so that each process can be checked against it.
 */
package com.torrotix.ubuild.web.rest.reports.issue.projects;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.web.rest.reports.ReportUtils;
import com.torrotix.ubuild.web.rest.reports.issue.IssueReportJSONRenderer;
import com.torrotix.ubuild.web.rest.reports.issue.process.ProcessIssueReportCollectionResource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectsIssueReportResource {
	
	Project project;
    
    public ProjectsIssueReportResource(Project project) {
    	this.project = project;
    }
    
    @GET
    @Produces("application/json")
    public Response getIssueJSONForProjects(
			@QueryParam("startDate") String startDate, 
			@QueryParam("endDate") String endDate) 
			throws PersistenceException, JSONException, ParseException {
		IssueReportJSONRenderer renderer = new IssueReportJSONRenderer();
    	List<Issue> issues = new ArrayList<Issue>();

    	// ensure there was a start date given
    	if (startDate != null) {
			// get the start and end times
			ReportUtils util = new ReportUtils();
			Calendar startDay = util.StringToCalendar(startDate);
			Calendar endDay = util.StringToCalendar(endDate);
			// With endDate given, adding a day and removing one millisecond makes the range end at
			// the last millisecond of the period, so a day parsed at midnight is included in full.
			if (endDate != null) {
				endDay.add(Calendar.DAY_OF_MONTH, 1);
				endDay.add(Calendar.MILLISECOND, -1);
			}
			
			BuildLifeWorkflowCaseSummary[] buildLifeSummaries = 
				DashboardFactory.getInstance().getAllBuildLifeWorkflowSummaries(
					project.getId(), startDay.getTime(), endDay.getTime());
    	
	    	// get the issues from all the summaries
	    	for (BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary 
	    			: buildLifeSummaries) {
	    		BuildLife buildLife = 
					BuildLifeFactory.getInstance().restore(
							buildLifeWorkflowCaseSummary.getBuildLifeId().longValue());
	    		// Issues are appended as found, and nothing removes repeats across build lives.
	    		issues.addAll(buildLife.getIssueList());
	    	}
    	}
    	
		JSONObject json = renderer.toJSON(issues);
		return Response.ok().entity(json).build();
	}

    /**
     * Returns the issue report process collection, scoped to this project, for paths below
     * /build-processes.
     */
    @Path("/build-processes")
    public ProcessIssueReportCollectionResource getTestJSONForProcess() {
    	return new ProcessIssueReportCollectionResource(project);
    }
}
