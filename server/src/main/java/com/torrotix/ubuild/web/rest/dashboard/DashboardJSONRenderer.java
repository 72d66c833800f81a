/*
 * Renders dashboard data as Jettison JSON, covering a page of projects and the latest-run summary
 * of a single process. Project entries come from ProjectJSONRenderer and are tagged with type
 * "project". toRecordsJSON wraps them under "records" and adds a total count only when one is
 * known. processActivityToJSON mixes two sources: values from the summary, and the active flag and
 * description from the workflow that it restores by id.
 */
package com.torrotix.ubuild.web.rest.dashboard;

import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.project.ProjectJSONRenderer;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class DashboardJSONRenderer extends BaseJSONRenderer {
    /**
     * Keeps the list order and builds one object per project through a single ProjectJSONRenderer.
     * The "type" key matches the "process" marker that processActivityToJSON writes.
     */
    JSONArray toSimpleJSON(List<Project> projects) throws Exception {
        JSONArray array = new JSONArray();
        ProjectJSONRenderer renderer = new ProjectJSONRenderer();
        for (Project project : projects) {
            JSONObject projectJson = renderer.toSimpleJSON(project);
            put(projectJson, "type", "project");
            array.put(projectJson);
        }
        return array;
    }

    @SuppressWarnings("boxing")
    public JSONObject toRecordsJSON(List<Project> projects, int recordCount) throws Exception {
        JSONObject json = new JSONObject();
        put(json, "records", toSimpleJSON(projects));
        // Integer.MIN_VALUE is the value DashboardResource passes when the total is unknown, and
        // in that case the "totalRecords" key is left out entirely.
        if (recordCount != Integer.MIN_VALUE) {
            put(json, "totalRecords", recordCount);
        }
        return json;
    }

    public JSONObject processActivityToJSON(BuildWorkflowSummary summary) throws Exception {
        JSONObject json = new JSONObject();

        Long processId = summary.getWorkflowId();
        // Each call restores the workflow by the summary's id, because the summary does not carry
        // the active flag or the description.
        Workflow process = WorkflowFactory.getInstance().restore(processId);

        put(json, "type", "process");
        put(json, "id", summary.getWorkflowId());
        put(json, "name", summary.getWorkflowName());
        put(json, "active", process.isActive());

        // description
        String description = process.getDescription();
        //  - need to check for a null value
        if (StringUtils.isNotBlank(description)) {
            put(json, "description", description);
        }

        // latest runtime information
        JSONObject latest = new JSONObject();
        // A summary without a case id still gets a "latest" key, but its value is an empty object.
        if (summary.getCaseId() != null) {
            put(latest, "id", summary.getBuildLifeId());
            put(latest, "status", summary.getStatus().getName());
            put(latest, "statusColor", summary.getStatusColor());
            put(latest, "stamp", summary.getLatestStamp());
            // formatDate returns an empty string when the end date is null.
            put(latest, "date", formatDate(summary.getEndDate()));
            put(latest, "duration", summary.getDuration());
            put(latest, "testsRun", summary.getNumberOfTests());
            put(latest, "testsPassed", summary.getNumberOfSuccesses());
            put(latest, "issues", summary.getNumberOfIssues());
            put(latest, "changes", summary.getNumberOfChanges());
            put(latest, "changedFiles", summary.getNumberOfFilesChanged());

            JSONObject request = new JSONObject();
            RequestSourceEnum requestSource = summary.getRequestSource();
            put(request, "type", requestSource.name());
            // The requester is written in its string form through String.valueOf.
            put(request, "requester", String.valueOf(summary.getRequester()));
            put(latest, "request", request);
        }
        put(json, "latest", latest);
        return json;
    }

    /**
     * Takes the short date-time format from DateHelper each time it is called; a null date gives
     * "" so the "date" key is always written.
     */
    private String formatDate(Date date) {
        DateFormat formater = DateHelper.getInstance().getShortDateTimeFormat();
        return date == null ? "" : formater.format(date);
    }
}
