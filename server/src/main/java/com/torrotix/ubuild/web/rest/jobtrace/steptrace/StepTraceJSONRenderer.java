/*
 * Renders step traces as JSON, either as bare id/name pairs or as nested records that carry agent,
 * timing, status and the step's log file list. The job-level toNestedLogFileInfosJSON walks the
 * job's step array and calls the per-step version for each step. It then adds the step's position
 * and a value from one EvenOdd instance shared across the loop. The per-step version reads the
 * step's log files through LogPathHelper, hands each file to LogFileInfoJSONRenderer and numbers
 * the files with an index field.
 */
package com.torrotix.ubuild.web.rest.jobtrace.steptrace;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.web.util.EvenOdd;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.jobtrace.steptrace.logfileinfo.LogFileInfoJSONRenderer;

import java.util.Date;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StepTraceJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(StepTrace stepTrace) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "stepTraceId", stepTrace.getId());
        put(json, "stepTraceName", stepTrace.getName());

        return json;
    }

    /**
     * A null array gives an empty JSONArray; elements keep their array order.
     */
    public JSONArray toJSON(StepTrace[] stepTraces) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (stepTraces != null) {
            for (StepTrace stepTrace : stepTraces) {
                jsonArray.put(toJSON(stepTrace));
            }
        }
        return jsonArray;
    }

    /**
     * Builds the detailed record for one step; the job trace supplies both the agent and the start
     * date used to compute the offset.
     */
    public JSONObject toNestedLogFileInfosJSON(JobTrace jobTrace, StepTrace stepTrace) throws JSONException {
        JSONObject json = new JSONObject();

        Date jobStartDate = jobTrace.getStartDate();
        Date stepStartDate = stepTrace.getStartDate();

        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        List<FileInfo> logFileInfoList = logPathHelper.getLogFileInfoList(stepTrace);

        put(json, "id", stepTrace.getId());
        put(json, "name", stepTrace.getName());

        Agent agent = jobTrace.getAgent();
        if (agent != null) {
            put(json, "agent", agent.getName());
        }
        else {
            // With no agent on the job, the agent field holds the translated NoAgent message
            // instead of being left out.
            put(json, "agent", TranslateMessage.translate("NoAgent"));
        }

        // endDate is omitted entirely while the step has no end date.
        if (stepTrace.getEndDate() != null) {
            put(json, "endDate", stepTrace.getEndDate().toString());
        }

        put(json, "statusSuccess", stepTrace.getStatus().isSuccess());

        // The offset is the time from job start to step start, so a job started at 10:00:00 with a
        // step started at 10:02:30 gives a Duration of two and a half minutes; without a job start
        // date the offset is the literal dash.
        String stepOffset = (jobStartDate == null) ? "-" : new Duration(jobStartDate, stepStartDate).toString();
        put(json, "offset", stepOffset);
        put(json, "duration", stepTrace.getDuration().toString());

        put(json, "statusColor", stepTrace.getStatus().getColor());
        put(json, "statusSecondaryColor", stepTrace.getStatus().getSecondaryColor());
        put(json, "statusName", stepTrace.getStatus().getName());

        JSONArray jsonArray = new JSONArray();
        LogFileInfoJSONRenderer renderer = new LogFileInfoJSONRenderer();

        // Each file object gets its zero-based position in the list, so the first log is index 0.
        for (int j = 0; j < logFileInfoList.size(); j++) {
            JSONObject jsonObject = renderer.toJSON(logFileInfoList.get(j));
            put(jsonObject, "index", j);
            jsonArray.put(jsonObject);
        }
        put(json, "stepLogFileInfoList", jsonArray);

        return json;
    }

    public JSONArray toNestedLogFileInfosJSON(JobTrace jobTrace) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        StepTrace[] stepTraces = jobTrace.getStepTraceArray();

        // One EvenOdd serves the whole loop and getNext is called once per step, so each step gets
        // the next value in its sequence.
        EvenOdd step_eo = new EvenOdd();

        if (stepTraces != null) {
            for (int i = 0; i < stepTraces.length; i++) {
                StepTrace stepTrace = stepTraces[i];
                JSONObject jsonObject = toNestedLogFileInfosJSON(jobTrace, stepTrace);

                put(jsonObject, "stepLoopIndex", i);
                put(jsonObject, "stepEoNext", step_eo.getNext());
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

}
