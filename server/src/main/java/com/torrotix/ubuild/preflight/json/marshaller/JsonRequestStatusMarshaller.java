/*
 * Writes a request status as a flat JSON object. requestId, url, status and complete are always
 * written, and String.valueOf turns a null url into the text null.
 */
package com.torrotix.ubuild.preflight.json.marshaller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.preflight.json.JsonRequestStatus;

/**
 * Writes {@code {"requestId", "url", "status", "complete", "buildUrl", "waitingCount"}}; the last
 * two only when known.
 */
public class JsonRequestStatusMarshaller {

    public JsonElement marshal(JsonRequestStatus status) {
        JsonObject object = new JsonObject();
        object.addProperty("requestId", status.getRequestId());
        object.addProperty("url", String.valueOf(status.getUrl()));
        object.addProperty("status", status.getStatus());
        object.addProperty("complete", status.isComplete());
        if (status.getBuildUrl() != null) {
            object.addProperty("buildUrl", status.getBuildUrl().toString());
        }
        // Only null leaves waitingCount out, so a count of zero is still written.
        if (status.getWaitingCount() != null) {
            object.addProperty("waitingCount", status.getWaitingCount());
        }
        return object;
    }
}
