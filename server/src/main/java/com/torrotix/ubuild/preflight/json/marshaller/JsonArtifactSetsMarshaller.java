/*
 * Writes the artifact sets of a lookup reply as one JSON object and keeps the order of the given
 * list. Each set is written with its ID, its name, the offset of its path set as base, and its
 * include and exclude patterns as arrays of strings.
 */
package com.torrotix.ubuild.preflight.json.marshaller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.preflight.json.JsonArtifactSets;
import com.torrotix.ubuild.preflight.model.ArtifactSet;
import com.torrotix.ubuild.preflight.model.PathPattern;

import java.util.List;

/**
 * Writes {@code {"artifactSets": [{"id", "name", "base", "includes": [...], "excludes": [...]}]}}.
 */
public class JsonArtifactSetsMarshaller {

    public JsonElement marshal(JsonArtifactSets sets) {
        JsonArray array = new JsonArray();
        for (ArtifactSet set : sets.getArtifactSets()) {
            JsonObject object = new JsonObject();
            object.addProperty("id", set.getId());
            object.addProperty("name", set.getName());
            // PathOffset has already normalized this path, so the working directory itself is
            // written as an empty string.
            object.addProperty("base", set.getPathSet().getOffset().getPath());
            object.add("includes", toArray(set.getPathSet().getIncludes()));
            object.add("excludes", toArray(set.getPathSet().getExcludes()));
            array.add(object);
        }
        JsonObject result = new JsonObject();
        result.add("artifactSets", array);
        return result;
    }

    private JsonArray toArray(List<PathPattern> patterns) {
        JsonArray array = new JsonArray();
        for (PathPattern pattern : patterns) {
            array.add(pattern.getPattern());
        }
        return array;
    }
}
