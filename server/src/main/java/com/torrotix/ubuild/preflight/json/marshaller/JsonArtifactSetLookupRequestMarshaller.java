/*
 * Turns parsed JSON into a JsonArtifactSetLookupRequest and rejects any wrong shape with a
 * JsonFormatException that names the field. JsonBuildRequestMarshaller also uses the static
 * helpers toObject and toObjectId, so a change to either one changes how both requests are read.
 */
package com.torrotix.ubuild.preflight.json.marshaller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torrotix.ubuild.preflight.json.JsonArtifactSetLookupRequest;
import com.torrotix.ubuild.preflight.model.ObjectId;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads {@code {"project": id or name, "workflow": id or name, "artifactSets": [id or name, ...]}}.
 */
public class JsonArtifactSetLookupRequestMarshaller {

    public JsonArtifactSetLookupRequest unmarshal(JsonElement element) throws JsonFormatException {
        JsonObject object = toObject(element);
        List<ObjectId> sets = new ArrayList<ObjectId>();
        JsonElement array = object.get("artifactSets");
        // A missing or JSON null artifactSets gives an empty list, not an error. Any other value
        // that is not an array is rejected.
        if (array != null && !array.isJsonNull()) {
            if (!array.isJsonArray()) {
                throw new JsonFormatException("\"artifactSets\" must be an array");
            }
            for (JsonElement set : (JsonArray) array) {
                sets.add(toObjectId(set, "artifactSets"));
            }
        }
        // The sets are read before project and workflow. A bad set entry is therefore reported
        // even when project is also missing.
        return new JsonArtifactSetLookupRequest(toObjectId(object.get("project"), "project"),
            toObjectId(object.get("workflow"), "workflow"), sets);
    }

    static JsonObject toObject(JsonElement element) throws JsonFormatException {
        if (element == null || !element.isJsonObject()) {
            throw new JsonFormatException("A JSON object is required");
        }
        return element.getAsJsonObject();
    }

    /** A number is an ID, a string a name. */
    static ObjectId toObjectId(JsonElement element, String field) throws JsonFormatException {
        // Only a JSON number or string gets past this check. A missing field, a JSON null, a
        // boolean, an object or an array throws. For example, 42 becomes a numeric ID, but "42"
        // becomes the name 42.
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive value = element.getAsJsonPrimitive();
            if (value.isNumber()) {
                return new ObjectId(value.getAsLong());
            }
            if (value.isString()) {
                return new ObjectId(value.getAsString());
            }
        }
        throw new JsonFormatException("\"" + field + "\" must be an ID or a name");
    }
}
