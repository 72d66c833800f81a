/*
 * Serializes values with Gson and appends a name and value as name:value to the caller's builder,
 * without braces or commas.
 */
package com.torrotix.ubuild.web.util.json;

import com.google.gson.Gson;

public class JSONUtil {
    
    
    public static void addJSONNameValuePair(StringBuilder sb, String name, Object value) {
        sb.append(getJSONValue(name)).append(":").append(getJSONValue(value));
    }

    
    public static String getJSONValue(Object value) {
        // Null is written as an empty JSON string, not null.
        return new Gson().toJson(value == null ? "" : value);
    }
}
