/*
 * Converts build life statuses between domain objects and Jettison JSON in both directions. The
 * single-status toJSON writes the common fields, then adds fields chosen by the concrete class of
 * the origin; the array overload maps each element through it. toObject works the other way: it
 * looks up the named status, then builds either an external origin from a non-empty
 * externalMessage or a job-trace origin from jobTraceId. Checked persistence failures from either
 * lookup are rethrown as PersistenceRuntimeException.
 */
package com.torrotix.ubuild.web.rest.buildlife.status;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOrigin;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginExternal;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginJobTrace;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginUser;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeStatusJSONRenderer extends BaseJSONRenderer {
    private static final Logger log = Logger.getLogger(BuildLifeStatusJSONRenderer.class);




    JSONObject toJSON(BuildLifeStatus buildLifeStatus) throws JSONException {
        JSONObject json = new JSONObject();
        BuildLifeStatusOrigin origin = buildLifeStatus.getOrigin();
        json.put("buildLifeId", buildLifeStatus.getBuildLife().getId());
        json.put("status", buildLifeStatus.getStatus());
        json.put("statusName", buildLifeStatus.getStatus().getName());
        json.put("statusColor", buildLifeStatus.getStatus().getColor());
        // The status and origin objects are stored as objects, so statusName and statusColor are
        // also written as plain values next to them.
        json.put("origin", origin);
        json.put("dateAssigned", buildLifeStatus.getDateAssigned());

        // At most one branch applies. External and user origins add message, job-trace origins add
        // jobTraceId, and user origins also add the user's name. Any other origin, including null
        // (instanceof is false for null), gets only the common fields and a logged warning.
        if (origin instanceof BuildLifeStatusOriginExternal) {
            json.put("message", ((BuildLifeStatusOriginExternal) origin).getMessage());
        }
        else if (origin instanceof BuildLifeStatusOriginJobTrace) {
            json.put("jobTraceId", ((BuildLifeStatusOriginJobTrace) origin).getJobTrace().getId());
        }
        else if (origin instanceof BuildLifeStatusOriginUser) {
            BuildLifeStatusOriginUser originUser = (BuildLifeStatusOriginUser) origin;
            json.put("user", originUser.getUser().getName());
            json.put("message", originUser.getMessage());
        }
        else {
            log.warn("Unrecognized build life status origin: " + origin);
        }

        return json;
    }


    /**
     * A null array produces an empty JSONArray; otherwise the elements are rendered in array
     * order.
     */
    public JSONArray toJSON(BuildLifeStatus[] statuses) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (statuses != null) {
            for (BuildLifeStatus status : statuses) {
                jsonArray.put(toJSON(status));
            }
        }
        return jsonArray;
    }


    public BuildLifeStatus toObject(BuildLife buildLife, JSONObject json) throws JSONException {
        String statusName = getJSONString(json, "status");
        Status status;
        try {
            // The checked PersistenceException is rethrown unchecked with the same message and
            // cause, as the job trace lookup below also does.
            status = StatusFactory.getInstance().restoreForName(statusName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        // An unknown status name is rejected with a translated StatusNotFoundError message that
        // includes the name.
        if (status == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("StatusNotFoundError", statusName));
        }

        BuildLifeStatusOrigin origin = null;
        // A non-empty externalMessage takes precedence: when it is present, jobTraceId is never
        // read. An empty string is treated like an absent message.
        String originMessage = optJSONString(json, "externalMessage");
        if ((originMessage != null) && (originMessage.length() > 0)) {
            origin = new BuildLifeStatusOriginExternal(originMessage);
        }
        else {
            // Without an external message, jobTraceId is read as a string and parsed, so "42"
            // becomes 42L; a non-numeric string such as "abc" throws NumberFormatException from
            // parseLong.
            Long jobTraceId = Long.parseLong(getJSONString(json, "jobTraceId"));
            // Ids of zero or below are rejected, so "0" or "-5" both lead to the translated
            // JobTraceOrOriginMessageNotFoundError.
            if ((jobTraceId == null) || (jobTraceId <= 0)) {
                throw new IllegalArgumentException(TranslateMessage.translate("JobTraceOrOriginMessageNotFoundError"));
            }
            JobTrace jobTrace;
            try {
                jobTrace = BuildLifeJobTraceFactory.getInstance().restore(jobTraceId);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
            origin = new BuildLifeStatusOriginJobTrace(jobTrace);
        }

        // Only external and job-trace origins are produced here; user origins, which toJSON can
        // render, never come out of this method.
        return new BuildLifeStatus(status, origin);
    }
}
