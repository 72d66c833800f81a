/*
 * Renders workflow cases as JSON at two levels of detail. The basic form carries only the id and
 * name. The extended form starts from the basic form and adds request, status, timing, log-file,
 * permission and nested job-trace data. The array overload uses the extended flag to pick one form
 * for every element. Rendering the extended form also does live work: it checks whether the remote
 * log file is empty and evaluates permissions through Authority and SystemFunction.
 */
package com.torrotix.ubuild.web.rest.buildlife.workflowcase;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.logging.LogNamingHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.JobTraceJSONRenderer;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WorkflowCaseJSONRenderer extends BaseJSONRenderer {

    /**
     * These two keys are the whole basic form; the extended form repeats the same values under the
     * keys id and name.
     */
    public JSONObject toJSON(WorkflowCase workflowCase) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "workflowCaseId", workflowCase.getId());
        put(json, "workflowCaseName", workflowCase.getName());

        return json;
    }


    /**
     * A null array gives an empty JSONArray. IOException is declared for the extended path only.
     */
    public JSONArray toJSON(WorkflowCase[] workflowCases, boolean extended) throws JSONException, IOException {
        JSONArray jsonArray = new JSONArray();

        if (workflowCases != null) {
            for (WorkflowCase workflowCase : workflowCases) {
                JSONObject json;
                if (extended) {
                    json = toExtendedJSON(workflowCase);
                }
                else {
                    json = toJSON(workflowCase);
                }
                jsonArray.put(json);
            }
        }

        return jsonArray;
    }


    /**
     * Renders the workflow case together with its request, status, timing,
     * log file, permission and nested job trace details.
     *
     * @param workflowCase
     *
     * @return
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject toExtendedJSON(WorkflowCase workflowCase) throws JSONException, IOException {
        JSONObject json = toJSON(workflowCase);
        
        // The long date-time format is fetched once and used for both endDate and startDate, so
        // both are sent as formatted strings rather than raw dates.
        DateFormat dateFormatter = DateHelper.getInstance().getLongDateTimeFormat();
        
        put(json, "id", workflowCase.getId());
        put(json, "isOriginating", workflowCase.getWorkflow().isOriginating());
        put(json, "name", workflowCase.getName());
        // The request, its source and its user are dereferenced without null checks, so every case
        // rendered here needs a request with a source and a user. Only the build configuration is
        // optional.
        put(json, "requestRequestSource", workflowCase.getRequest().getRequestSource().toString());
        put(json, "requestUserName", workflowCase.getRequest().getUser().getName());
        if (workflowCase.getRequest().getBuildConfiguration() != null) {
            put(json, "requestBuildConfigurationId", workflowCase.getRequest().getBuildConfiguration().getId());
            put(json, "requestBuildConfigurationName", workflowCase.getRequest().getBuildConfiguration().getName());
        }
        put(json, "workflowId", workflowCase.getWorkflow().getId());
        put(json, "requestId", workflowCase.getRequest().getId());

        // A missing end date or start date leaves its key out, so clients must treat endDate,
        // startDate and duration as optional.
        if (workflowCase.getEndDate() != null) {
            put(json, "endDate", dateFormatter.format(workflowCase.getEndDate()));
        }

        // All the status-derived keys, including isSuspended and isRunning, are written only when
        // a status is set; with no status, none of them appears.
        if (workflowCase.getStatus() != null) {
            put(json, "statusDone", workflowCase.getStatus().isDone());
            put(json, "statusColor", workflowCase.getStatus().getColor());
            put(json, "statusSecondaryColor", workflowCase.getStatus().getSecondaryColor());
            put(json, "statusName", workflowCase.getStatus().getName());
            put(json, "isSuspended", workflowCase.getStatus() == WorkflowStatusEnum.SUSPENDED);
            put(json, "isRunning", workflowCase.getStatus() == WorkflowStatusEnum.RUNNING);
        }
        // isOperation is true for a case with no build life and false for a case attached to one.
        if (workflowCase.getBuildLife() == null) {
            put(json, "isOperation", true);
        }
        else {
            put(json, "isOperation", false);
        }
        if (workflowCase.getStartDate() != null) {
            put(json, "startDate", dateFormatter.format(workflowCase.getStartDate()));
            // Duration runs from the start date to the end date; for an unfinished case the end
            // date passed here may be null, and Duration decides how that is rendered.
            put(json, "duration", new Duration(workflowCase.getStartDate(), workflowCase.getEndDate()).toString());
        }

        // The relative log path is both the key for the remote log lookup and the value sent as
        // workflowLogName. pathSeparator is sent with it so that a client can split that path.
        File workflowLogFile = LogNamingHelper.getInstance()
            .createRelativeLogFile(workflowCase); 
        // The emptiness check goes through the remote log file abstraction rather than the local
        // File, so workflowLogNotEmpty reflects the log as the factory resolves it.
        ILogFile workflowRemoteLogFile = RemoteLogFileFactory.getInstance(workflowLogFile.getPath(), false);
        put(json, "workflowLogNotEmpty", !workflowRemoteLogFile.isEmpty());

        put(json, "workflowLogName", workflowLogFile.getPath());
        put(json, "pathSeparator", File.separator);
        put(json, "isComplete", workflowCase.isComplete());
        put(json, "abortOrSuspendPermission", workflowCase.getAbortOrSuspendPermission());
        put(json, "prioritizationPermission", workflowCase.getPrioritizationPermission());
        
        // Run permission on the workflow is computed once and reused. canExecute sends it as is,
        // and canDelete also needs the system-wide DELETE_RUNTIME_HISTORY permission, so canDelete
        // is never true when canExecute is false.
        boolean canExecute = Authority.getInstance().hasPermission(workflowCase.getWorkflow(),
                UBuildAction.WORKFLOW_RUN);
        put(json, "canExecute", canExecute);
        
        put(json, "canDelete", canExecute && SystemFunction.hasPermission(UBuildAction.DELETE_RUNTIME_HISTORY));

        if (workflowCase.getWorkflow().getBuildProfile() != null) {
            put(json, "workflowBuildProfile", workflowCase.getWorkflow().getBuildProfile().getName());
        }

        put(json, "restartable", workflowCase.isRestartable());

        // canWrite depends on edit permission for the case's project, not on the workflow.
        put(json, "canWrite",
                Authority.getInstance().hasPermission(workflowCase.getProject(), UBuildAction.PROJECT_EDIT));
        // priorityHigh is true only for HIGH; any other priority, or a null one, gives false.
        put(json, "priorityHigh", workflowCase.getPriority() == WorkflowPriorityEnum.HIGH);

        // Nested job trace rendering is delegated to JobTraceJSONRenderer, so that class defines
        // the shape of jobTraceArray.
        JSONArray jsonJobTraces = new JobTraceJSONRenderer().toNestedStepTracesJSON(workflowCase, false);
        put(json, "jobTraceArray", jsonJobTraces);

        return json;
    }
}
