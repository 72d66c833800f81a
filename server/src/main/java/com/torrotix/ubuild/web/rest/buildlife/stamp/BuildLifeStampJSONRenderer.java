/*
 * Renders build life stamps as JSON. Every stamp carries its value. When a stamp has an origin,
 * the output adds the simple class name of that origin plus details chosen by origin type: a job
 * trace origin gives the job trace id and name with the workflow name, and a user origin gives the
 * user name and a formatted stamp date. Any other origin type gets only the class name.
 */
package com.torrotix.ubuild.web.rest.buildlife.stamp;

import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStampOrigin;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStampOriginJobTrace;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStampOriginUser;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeStampJSONRenderer extends BaseJSONRenderer {

    public JSONArray toJSON(BuildLifeStamp[] stamps) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        // A null array gives an empty JSON array, and the output keeps the input order.
        if (stamps != null) {
            for (BuildLifeStamp stamp : stamps) {
                jsonArray.put(toJSON(stamp));
            }
        }

        return jsonArray;
    }

    public JSONObject toJSON(BuildLifeStamp stamp) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "stampValue", stamp.getStampValue());

        BuildLifeStampOrigin stampOrigin = stamp.getOrigin();
        if (stampOrigin != null) {
            // getSimpleName drops the package, so a user origin is reported as
            // "BuildLifeStampOriginUser".
            put(json, "originClass", stampOrigin.getClass().getSimpleName());

            // if stamp originated from a job trace, add the job trace ID, job trace name,
            // and workflow name
            if (stampOrigin instanceof BuildLifeStampOriginJobTrace) {
                BuildLifeStampOriginJobTrace origin = (BuildLifeStampOriginJobTrace) stamp.getOrigin();
                put(json, "jobTraceId", origin.getJobTrace().getId());
                put(json, "jobTraceName", origin.getJobTrace().getName());
                // The workflow name is reached through the job trace's build profile.
                put(json, "workflowName", origin.getJobTrace().getBuildProfile().getWorkflow().getName());
            }
            // else if stamp originated from a user, add the username and the formatted stamp date
            else if (stampOrigin instanceof BuildLifeStampOriginUser) {
                BuildLifeStampOriginUser origin = (BuildLifeStampOriginUser) stamp.getOrigin();
                put(json, "userName", origin.getUser().getName());

                // Only user-origin stamps include a date, and only when one is recorded. It is
                // sent as formatted text, not as a raw value.
                if (stamp.getStampDate() != null) {
                    DateFormat dateFormatter = DateHelper.getInstance().getLongDateTimeFormat();
                    put(json, "stampDate", dateFormatter.format(stamp.getStampDate()));
                }
            }
        }

        return json;
    }
}
