/*
 * Turns a list of issues into a JSON object for the issue report resources; toJSON builds one
 * entry per issue through issueToJSON and adds a count, and each entry holds only the issue id and
 * name.
 */
package com.torrotix.ubuild.web.rest.reports.issue;

import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Issue report JSON renderer
 */
public class IssueReportJSONRenderer extends BaseJSONRenderer {

	public JSONObject toJSON(List<Issue> issues)
	throws JSONException {
		JSONObject issuesJson = new JSONObject();
		JSONArray array = new JSONArray();
		
		for (Issue issue : issues) {
			JSONObject issueJson = issueToJSON(issue);
			array.put(issueJson);
		}
		
		// count is the list size, so it always equals the number of entries in issues, repeats
		// included.
		put(issuesJson, "count", issues.size());
		put(issuesJson, "issues", array);
		
		return issuesJson;
	}
	
	public JSONObject issueToJSON(Issue issue)
	throws JSONException {
		JSONObject issueJson = new JSONObject();
		
		put(issueJson, "id", issue.getIssueId());
		put(issueJson, "name", issue.getName());
		
		return issueJson;
	}
}
