/*
 * Reads a preflight build request into a JsonBuildRequest and borrows the lookup marshaller's
 * helpers for the object check and for project and workflow. The checks run in a fixed order: host
 * and port, then properties, then project and workflow. The first failure in that order is the one
 * reported.
 */
package com.torrotix.ubuild.preflight.json.marshaller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.preflight.json.JsonBuildRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads {@code {"project": id or name, "workflow": id or name, "serverHost": "...",
 * "serverPort": n, "properties": {"name": "value", ...}}}.
 */
public class JsonBuildRequestMarshaller {

    public JsonBuildRequest unmarshal(JsonElement element) throws JsonFormatException {
        JsonObject object = JsonArtifactSetLookupRequestMarshaller.toObject(element);
        JsonElement host = object.get("serverHost");
        JsonElement port = object.get("serverPort");
        // serverPort must be a JSON number, so "8080" given as a string is rejected. serverHost
        // may be any primitive and is read as text.
        if (host == null || !host.isJsonPrimitive() || port == null || !port.isJsonPrimitive()
                || !port.getAsJsonPrimitive().isNumber()) {
            throw new JsonFormatException("\"serverHost\" and a numeric \"serverPort\" are required");
        }
        Map<String, String> properties = new LinkedHashMap<String, String>();
        JsonElement props = object.get("properties");
        if (props != null && !props.isJsonNull()) {
            if (!props.isJsonObject()) {
                throw new JsonFormatException("\"properties\" must be an object");
            }
            for (Map.Entry<String, JsonElement> entry : props.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                try {
                    // A JSON null value is kept as a null entry, and the LinkedHashMap keeps the
                    // JSON order. A value that Gson cannot read as one string is reported as not
                    // plain.
                    properties.put(entry.getKey(), value.isJsonNull() ? null : value.getAsString());
                }
                catch (RuntimeException e) {
                    throw new JsonFormatException("property \"" + entry.getKey() + "\" must have a plain value");
                }
            }
        }
        return new JsonBuildRequest(
            JsonArtifactSetLookupRequestMarshaller.toObjectId(object.get("project"), "project"),
            JsonArtifactSetLookupRequestMarshaller.toObjectId(object.get("workflow"), "workflow"),
            host.getAsString(), port.getAsInt(), properties);
    }
}
