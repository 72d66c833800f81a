/*
 * Renders build lives as JSON at three depths. toSimpleJSON builds the base object: id, dates in
 * epoch milliseconds, workflow result, latest stamp and status, active flag and location. toJSON
 * adds the project, the build config id and the properties. toExtendedJSON starts from the simple
 * form and adds sorted workflow cases with an overall completion flag, statuses, stamps, labels
 * with the caller's stamp permission, labelled properties and, when present, error summaries. Each
 * nested part is delegated to the matching specialised renderer.
 */
package com.torrotix.ubuild.web.rest.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseComparator;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.runtime.scripting.helpers.ErrorHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowErrorSummary;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.PropertyValueHolderJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.error.BuildLifeErrorsJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.label.BuildLifeLabelJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.stamp.BuildLifeStampJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.status.BuildLifeStatusJSONRenderer;
import com.torrotix.ubuild.web.rest.buildlife.workflowcase.WorkflowCaseJSONRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeJSONRenderer extends BaseJSONRenderer {

    public JSONObject toSimpleJSON(BuildLife buildLife) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "id", buildLife.getId());

        // A null start date is written as null; otherwise getTime gives milliseconds since the
        // epoch.
        Long startDateMillis = null;
        Date startDate = buildLife.getStartDate();
        if (startDate != null) {
            startDateMillis = startDate.getTime();
        }
        put(json, "startDate", startDateMillis);
        
        BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary = null;
        // A PersistenceException while loading the dashboard summary becomes a NOT_FOUND text
        // error through WebApplicationExceptionFactory, with a translated message that carries the
        // build life id.
        try {
            buildLifeWorkflowCaseSummary = DashboardFactory.getInstance().getBuildLifeWorkflowSummaryByBuildLife(buildLife);
        } catch (PersistenceException e) { 
            String message = TranslateMessage.translate("BuildLifeWorkflowCaseSummaryNotFound", buildLife.getId().toString());
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        Long endDateMillis = null;
        String workflowStatus = null;
        // Without a summary, endDate and result both stay null. With one, result is the name of
        // the summary's status, and endDate is its end date in milliseconds, or null if that date
        // is unset.
        if (buildLifeWorkflowCaseSummary != null)  { 
            Date endDate = buildLifeWorkflowCaseSummary.getEndDate();
            if (endDate != null) {
                endDateMillis = endDate.getTime();
            }
            workflowStatus = buildLifeWorkflowCaseSummary.getStatus().getName();
        }

        put(json, "endDate", endDateMillis);
        
        put(json, "result", workflowStatus);
        
        put(json, "stamp", buildLife.getLatestStampValue());

        put(json, "status", buildLife.getLatestStatusName());
        put(json, "active", buildLife.isActive());
        put(json, "location", "/rest2/build-lives/" + buildLife.getId());

        return json;
    }

    public JSONObject toJSON(BuildLife buildLife)
            throws JSONException {
        JSONObject json = toSimpleJSON(buildLife);

        // add other fields from detailed json
        BuildProfile buildProfile = buildLife.getProfile();
        // buildConfigId is the id of the Workflow reached through the build profile, while
        // projectId comes from the build life directly.
        Workflow process = buildProfile.getWorkflow();
        Project project = buildLife.getProject();
        put(json, "projectId", project.getId());
        put(json, "buildConfigId", process.getId());

        // add property values
        JSONArray jsonProps = new PropertyValueHolderJSONRenderer().toJSON((PropertyValueHolder) buildLife, true);
        put(json, "properties", jsonProps);

        return json;
    }
    
    public JSONObject toExtendedJSON(BuildLife buildLife) 
            throws PersistenceException, JSONException, IOException {
        JSONObject jsonBuildLife = toSimpleJSON(buildLife);
        
        boolean isComplete = true;
        
        // add workflows info to jsonBuildLife
        WorkflowCaseFactory caseFactory = WorkflowCaseFactory.getInstance();
        WorkflowCase[] caseArray = caseFactory.restoreArrayForBuildLife(buildLife);
        // Sorting with WorkflowCaseComparator before rendering fixes the order of the
        // "workflowCases" array.
        Arrays.sort(caseArray, new WorkflowCaseComparator());
        JSONArray workflowCasesJson = (new WorkflowCaseJSONRenderer()).toJSON(caseArray, true);
        // isComplete stays true only if every rendered case has "isComplete" true, because
        // optBoolean treats a missing key as false. For example, with three cases where the second
        // lacks the flag, the loop stops at index 1 and gives false. No cases at all gives true.
        for (int i = 0; i < workflowCasesJson.length(); i++) {
            JSONObject workflowCaseJson = workflowCasesJson.getJSONObject(i);
            if (!workflowCaseJson.optBoolean("isComplete")) {
                isComplete = false;
                break;
            }
        }
        jsonBuildLife.put("isComplete",isComplete);
        jsonBuildLife.put("workflowCases", workflowCasesJson);
        
        // add status requirements info to jsonBuildLife
        JSONArray jsonStatuses = (new BuildLifeStatusJSONRenderer()).toJSON(buildLife.getDescendingStatusArray());
        jsonBuildLife.put("statuses", jsonStatuses);
        
        // add stamps info to jsonBuildLife
        JSONArray jsonStamps = (new BuildLifeStampJSONRenderer()).toJSON(buildLife.getStampArray());
        jsonBuildLife.put("stamps", jsonStamps);
        
        // add labels JSONObject to jsonBuildLife
        
        JSONObject jsonLabels = new JSONObject();
        
        // jsonLabels has array of labels along with a boolean if this user has permission to add stamps to build life
        JSONArray jsonLabelsArray = (new BuildLifeLabelJSONRenderer()).toJSON(buildLife.getLabelArray());
        jsonLabels.put("labelsArray",jsonLabelsArray);
        // canAddStamp reflects whether the current caller holds the MANUALLY_ADD_STAMP permission,
        // so the same build life can render differently for different users.
        boolean canAddStamp = SystemFunction.hasPermission(UBuildAction.MANUALLY_ADD_STAMP);
        jsonLabels.put("canAddStamp",canAddStamp);
        
        jsonBuildLife.put("labels",jsonLabels);
        
        // add property values to jsonBuildLife
        
        JSONArray jsonProperties = new PropertyValueHolderJSONRenderer().toJSON((PropertyValueHolder) buildLife, true);
        BuildProfile profile = buildLife.getProfile();
        Workflow process = profile.getWorkflow();
        WorkflowTemplate template = process.getTemplate();
        String[] properties = buildLife.getPropertyNames();
        // The i-th JSON property is paired with the i-th name from getPropertyNames. A
        // "propertyLabel" is added only when the build config's workflow template defines that
        // property, and it is taken from the template property's label.
        for (int i = 0; i < jsonProperties.length(); i++) {
            String propertyName = properties[i];
            if (template.getProperty(propertyName) != null) {
                JSONObject json = jsonProperties.optJSONObject(i);
                json.put("propertyLabel",template.getProperty(propertyName).getLabel());
                jsonProperties.put(i,json);
            }
        }
        jsonBuildLife.put("properties", jsonProperties);
        
        // add error info to jsonBuildLife
        WorkflowCase wcase = buildLife.getOriginatingWorkflow();
        // Errors are attached only when the build life has an originating workflow case whose
        // error summary has non-blank log errors or at least one job trace error summary.
        // Otherwise the "errors" key is absent.
        if (wcase != null) {
            WorkflowErrorSummary wes = ErrorHelper.getWorkflowErrorSummary(wcase);
            if (StringUtils.isNotBlank(wes.getLogErrors()) || wes.getJobTraceErrorSummaryArray().length > 0) {
                JSONObject errors = new BuildLifeErrorsJSONRenderer().toJSON(wes);
                jsonBuildLife.put("errors", errors);
            }
        }
        
        return jsonBuildLife;
    }
    
}
