/*
 * Builds the paged activity JSON served by MyActivityCollectionResource. Each of the three page
 * methods turns a page index into Page(pageIndex * 10, 10), asks MyActivityFactory for the
 * matching activities and passes the result to activitiesToJson. That method renders every
 * activity with toSimpleJSON, which adds ids, names, link URLs and the status fields set by
 * activityStatusesToJson. It then reads each rendered isComplete value back to compute a page-wide
 * flag.
 */
package com.torrotix.ubuild.web.rest.myactivity;

import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.dashboard.myactivity.MyActivity;
import com.torrotix.ubuild.dashboard.myactivity.MyActivityFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MyActivityJSONRenderer extends BaseJSONRenderer {
    /**
     * Items per page; it is also the multiplier that turns a page index into the first argument of
     * Page.
     */
    private static final int PAGE_SIZE = 10;
    
    public JSONObject toSimpleJSON(MyActivity activity) throws JSONException {
        JSONObject json = new JSONObject();
        // The formatter uses DateHelper's short date-time format and is applied only when the
        // activity has a start date.
        DateFormat dateFormatter = DateHelper.getInstance().getShortDateTimeFormat();
        put(json, "buildLifeId", activity.getBuildLifeId());
        // Each id is paired with a relative link into the task pages, built by appending the raw
        // id to a fixed query string.
        put(json, "buildLifeUrl", "/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=" + activity.getBuildLifeId());
        put(json, "project", activity.getProject());
        put(json, "projectId", activity.getProjectId());
        put(json, "projectUrl", "/tasks/project/ProjectTasks/viewDashboard?projectId=" + activity.getProjectId());
        put(json, "workflow", activity.getWorkflow());
        put(json, "workflowId", activity.getWorkflowId());
        put(json, "workflowUrl", "/tasks/project/WorkflowTasks/viewDashboard?workflowId=" + activity.getWorkflowId());
        put(json, "stamp", activity.getStamp());
        if (activity.getStartDate() != null) {
            put(json, "startDate", dateFormatter.format(activity.getStartDate()));
        }
        put(json, "requestId", activity.getRequestId());
        put(json, "requestUrl", "/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=" + activity.getRequestId());
        put(json, "workflowCaseId", activity.getWorkflowCaseId());
        put(json, "workflowCaseUrl", "/tasks/project/WorkflowCaseTasks/viewWorkflowCase?workflow_case_id=" + activity.getWorkflowCaseId());
        activityStatusesToJson(activity, json);
        return json;
    }
    
    /**
     * Workflow status takes precedence over request status. When both are null, no statusColor,
     * statusName or isComplete keys are written, and activitiesToJson then reads the activity as
     * incomplete.
     */
    void activityStatusesToJson(MyActivity activity, JSONObject json) throws JSONException {
        if (activity.getWorkflowStatus() != null) {
            put(json, "statusColor", activity.getWorkflowStatus().getColor());
            put(json, "statusName", activity.getWorkflowStatus().getName());
            put(json, "isComplete", activity.getWorkflowStatus().isDone());
        }
        else if (activity.getRequestStatus() != null) {
            put(json, "statusColor", activity.getRequestStatus().getColor());
            put(json, "statusName", activity.getRequestStatus().getName());
            // BUILD_LIFE_CREATED sets isComplete to false explicitly. Any other request status
            // sets isComplete to whether that status is complete.
            if (activity.getRequestStatus().equals(BuildRequestStatusEnum.BUILD_LIFE_CREATED)) {
                put(json, "isComplete", false);
            }
            else {
                put(json, "isComplete", activity.getRequestStatus().isComplete());
            }
        }
    }
    
    JSONObject getMyActivity(int pageIndex) throws PersistenceException, JSONException {
        // pageIndex 2 gives Page(20, 10); the project and workflow variants repeat the same
        // arithmetic.
        Page page = new Page(pageIndex * PAGE_SIZE, PAGE_SIZE);
        PageQueryResult result = MyActivityFactory.getInstance().getMyActivity(page);
        return activitiesToJson(result);
    }

    JSONObject getMyActivityForProject(int pageIndex, long projectId) throws PersistenceException, JSONException {
        Page page = new Page(pageIndex * PAGE_SIZE, PAGE_SIZE);
        // The project id narrows the query, and the paging is identical to getMyActivity.
        PageQueryResult result = MyActivityFactory.getInstance().getMyActivityForProject(page, projectId);
        return activitiesToJson(result);
    }

    JSONObject getMyActivityForWorkflow(int pageIndex, long workflowId) throws PersistenceException, JSONException {
        Page page = new Page(pageIndex * PAGE_SIZE, PAGE_SIZE);
        PageQueryResult result = MyActivityFactory.getInstance().getMyActivityForWorkflow(page,workflowId);
        return activitiesToJson(result);
    }

    /**
     * The flag starts true and becomes false at the first activity whose isComplete is false or
     * absent, because optBoolean defaults to false. An empty page therefore reports isComplete
     * true with an empty activities array.
     */
    private JSONObject activitiesToJson(PageQueryResult result) throws JSONException {
        JSONObject json = new JSONObject();
        boolean isComplete = true;
        JSONArray array = new JSONArray();
        List<MyActivity> activities = result.getPageItems();
        if (!activities.isEmpty()) {
            for (MyActivity activity : activities) {
                JSONObject activityJson = toSimpleJSON(activity);
                array.put(activityJson);
                if (!activityJson.optBoolean("isComplete")) {
                    isComplete = false;
                }
            }
        }
        put(json, "activities", array);
        put(json, "isComplete", isComplete);
        return json;
    }
}
