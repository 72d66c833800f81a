/*
 * Turns job traces into JSON for the trace views. A short id-and-name form is produced singly or
 * as an array. A nested form carries status, agent, timing relative to the workflow case start,
 * log file details, the step traces and, optionally, an error summary. The WorkflowCase overload
 * passes the case start date to the per-trace method for each trace. That method uses
 * StepTraceJSONRenderer, and, when errors are requested, jobTraceErrorToJson with
 * StepTraceErrorSummaryJSONRenderer. A null trace array, a null trace in the nested form, or a
 * null trace for errors yields empty JSON.
 */
package com.torrotix.ubuild.web.rest.jobtrace;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.helpers.ErrorHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceErrorSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.StepTraceErrorSummary;
import com.torrotix.ubuild.services.logging.LogNamingHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.steptrace.StepTraceErrorSummaryJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.steptrace.StepTraceJSONRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JobTraceJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(JobTrace jobTrace) throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "jobTraceId", jobTrace.getId());
        put(json, "jobTraceName", jobTrace.getName());
        
        return json;
    }
    
    public JSONArray toJSON(JobTrace[] jobTraces) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        
        // A null array gives an empty JSON array rather than an exception.
        if (jobTraces != null) {
            for (JobTrace jobTrace : jobTraces) {
                jsonArray.put(toJSON(jobTrace));
            }
        }
        
        return jsonArray;
    }
    
    public JSONObject toNestedStepTracesJSON(JobTrace jobTrace, 
            Date workflowStartDate, boolean withJobTraceError) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        
        // A null trace yields an empty object, so the array built by the WorkflowCase overload
        // still has one entry per trace.
        if (jobTrace != null) {
            put(json, "id", jobTrace.getId());
            put(json, "name", jobTrace.getName());
            // When the trace has no status, all three status keys are left out together.
            if (jobTrace.getStatus() != null) {
                put(json, "statusName", jobTrace.getStatus().getName());
                put(json, "statusColor", jobTrace.getStatus().getColor());
                put(json, "statusSecondaryColor", jobTrace.getStatus().getSecondaryColor());
            }
            put(json, "done", jobTrace.isDone());
            // A trace with no agent gets an empty agentName instead of a missing key.
            put(json, "agentName", jobTrace.getAgent() != null ? jobTrace.getAgent().getName() : "");
            
            // The timing keys appear only once the trace has a start date. The offset runs from
            // the case start to the job start, so a case that started 3 minutes before this job
            // gives a 3-minute offset. The duration runs from the job's start date to its end
            // date.
            if (jobTrace.getStartDate() != null) {
                put(json, "startDate", jobTrace.getStartDate().toString());
                put(json, "offset", new Duration(workflowStartDate, jobTrace.getStartDate()));
                put(json, "duration", new Duration(jobTrace.getStartDate(), jobTrace.getEndDate()));
            }
            
            // The relative log path from LogNamingHelper is used both to open the remote log and
            // as jobLogName. The server's file separator is sent with it so the client can split
            // the path.
            File jobLogFile = LogNamingHelper.getInstance().createRelativeLogFile(jobTrace);
            ILogFile jobRemoteLogFile = RemoteLogFileFactory.getInstance(jobLogFile.getPath(), false);
            put(json, "jobLogNotEmpty", !jobRemoteLogFile.isEmpty());
            put(json, "jobLogName", jobLogFile.getPath());
            put(json, "pathSeparator", File.separator);
            
            JSONArray jsonNestedStepTraces = new StepTraceJSONRenderer().toNestedLogFileInfosJSON(jobTrace);
            put(json, "stepTraceArray", jsonNestedStepTraces);
            
            // The errorArray key holds the object built by jobTraceErrorToJson.
            if (withJobTraceError) {
                put(json, "errorArray", jobTraceErrorToJson(jobTrace));
            }
        }
        
        return json;
    }
    
    public JSONArray toNestedStepTracesJSON(WorkflowCase workflowCase, boolean withJobTraceError) throws JSONException, IOException {
        JSONArray jsonArray = new JSONArray();
        // Every trace is measured against the same case start date, so the traces' offsets can be
        // compared with each other.
        JobTrace[] jobTraces = workflowCase.getJobTraceArray();
        if (jobTraces != null) {
            for (JobTrace jobTrace : jobTraces) {
                jsonArray.put(toNestedStepTracesJSON(jobTrace, workflowCase.getStartDate(), withJobTraceError));
            }
        }
        
        return jsonArray;
    }
    
    public JSONObject jobTraceErrorToJson(JobTrace jobTrace) throws JSONException {
        JSONObject errorsJson = new JSONObject();
        if (jobTrace != null) {
            JobTraceErrorSummary jtes = ErrorHelper.getJobTraceErrorSummary(jobTrace);
            // A null trace or a missing error summary both give an empty object.
            if (jtes != null) {
                put(errorsJson, "logError", jtes.getLogErrors());
                put(errorsJson, "jobUrl", jtes.getJobURL());
                put(errorsJson, "jobName", jtes.getJobName());
                
                StepTraceErrorSummary[] stepTraceErrorSummaries = jtes.getStepTraceErrorSummaryArray();
                StepTraceErrorSummaryJSONRenderer renderer  = new StepTraceErrorSummaryJSONRenderer();
                // The step-level summaries are rendered as a JSON array by the step error renderer
                // and nested under stepErrors.
                JSONArray stepsErrorsJson = renderer.stepTraceErrorSummariesToJSON(stepTraceErrorSummaries);
                put(errorsJson, "stepErrors", stepsErrorsJson);
            }
        }
        
        return errorsJson;
    }
}
