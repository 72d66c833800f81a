package com.torrotix.commons.webext.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads optional values out of submitted JSON: a missing or null value gives null.
 */
public final class JSONUtilities {

    /**
     * Orders JSON objects by the text of one of their values, ignoring case; objects without it
     * come first.
     */
    public static class JSONObjectStringComparator implements Comparator<JSONObject>, Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        public JSONObjectStringComparator(String key) {
            this.key = key;
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.optString(key, ""), o2.optString(key, ""));
        }
    }

    private JSONUtilities() {
    }

    public static String getStringFromJsonObject(JSONObject json, String key) {
        return isPresent(json, key) ? json.optString(key) : null;
    }

    public static JSONObject getJsonObjectFromJsonObject(JSONObject json, String key) {
        return isPresent(json, key) ? json.optJSONObject(key) : null;
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject json, String key) {
        return isPresent(json, key) ? json.optJSONArray(key) : null;
    }

    /**
     * @throws IllegalArgumentException if the value is not a UUID
     */
    public static UUID getUUIDFromJsonObject(JSONObject json, String key) {
        String value = getStringFromJsonObject(json, key);
        return value == null || value.length() == 0 ? null : UUID.fromString(value);
    }

    private static boolean isPresent(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }
}
