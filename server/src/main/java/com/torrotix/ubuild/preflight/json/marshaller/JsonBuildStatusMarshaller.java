/*
 * Writes a build status as a flat JSON object with all five fields. String.valueOf writes a null
 * URI as the text null, so url and requestUrl are always present, unlike buildUrl in
 * JsonRequestStatusMarshaller.
 */
package com.torrotix.ubuild.preflight.json.marshaller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.preflight.json.JsonBuildStatus;

/**
 * Writes {@code {"buildLifeId", "url", "status", "complete", "requestUrl"}}.
 */
public class JsonBuildStatusMarshaller {

    public JsonElement marshal(JsonBuildStatus status) {
        JsonObject object = new JsonObject();
        object.addProperty("buildLifeId", status.getBuildLifeId());
        object.addProperty("url", String.valueOf(status.getUrl()));
        object.addProperty("status", status.getStatus());
        object.addProperty("complete", status.isComplete());
        object.addProperty("requestUrl", String.valueOf(status.getRequestUrl()));
        return object;
    }
}
