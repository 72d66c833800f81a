package com.torrotix.ubuild.web.rest;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Shared helpers for renderers that treat JSON NULL, absent keys and Java null alike.
 */
public class BaseJSONRenderer {
    
    /**
     * A null input gives an empty JSONArray, never null. The same holds for stringsToJSON.
     */
    protected JSONArray stringArrayToJSON(String[] array) {
        JSONArray jsonArray = new JSONArray();
        if (array != null) {
            for (String value : array) {
                jsonArray.put(value);
            }
        }
        return jsonArray;
    }
    
    protected JSONArray stringsToJSON(Collection<String> strings) {
        JSONArray jsonArray = new JSONArray();
        if (strings != null) {
            for (String value : strings) {
                jsonArray.put(value);
            }
        }
        return jsonArray;
    }
    
    /**
     * Joins the string forms of the elements. For example ["a","b"] with "," gives "a,b". A null
     * or empty array gives "".
     */
    protected String jsonArrayToString(JSONArray array, String separator) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(array.get(i));
            }
        }
        return sb.toString();
    }
    
    /**
     * Put the value into the JSON object, storing JSONObject.NULL for a null value.
     * @param json
     * @param key
     * @param value
     * @throws JSONException
     */
    protected void put(JSONObject json, String key, Object value) throws JSONException {
        // Storing JSONObject.NULL keeps the key in the output as null rather than leaving it out.
        if (value == null) {
            json.put(key, JSONObject.NULL);
        } else {
            json.put(key, value);
        }
    }
    
    /**
     * Return a String for the specified JSON property
     * (converting a JSON NULL is done by converting to a Java null).
     * @param json
     * @param name
     * @return a Java null for a JSON NULL).
     * @throws JSONException
     */
    protected String getJSONString(JSONObject json, String name) throws JSONException {
        // get throws JSONException when the key is missing. Non-string values are passed through
        // String.valueOf, so 42 becomes "42".
        Object object = json.get(name);
        return JSONObject.NULL.equals(object) ? null : String.valueOf(object);
    }

    /**
     * Return a String for the specified JSON property or null if there is no such property.
     * (converting a JSON NULL is done by converting to a Java null).
     * @param json
     * @param name
     * @return a Java null for a JSON NULL and a Java null for a non-existent property.
     * @throws JSONException
     */
    protected String optJSONString(JSONObject json, String name) throws JSONException {
        Object object = json.opt(name);
        // opt returns a Java null for a missing key, hence the extra null check.
        return JSONObject.NULL.equals(object) || object == null ? null : String.valueOf(object);
    }

    /**
     * Return a Long for the specified JSON property
     * (converting a JSON NULL is done by converting to a blank String, then Java null).
     * @param json
     * @param name
     * @return the Long or a Java null for a JSON NULL.
     * @throws JSONException
     */
    protected Long getJSONLong(JSONObject json, String name) throws JSONException {
        Long result = null;
        String jsonString = getJSONString(json, name);
        // Blank text is treated like NULL and gives null. Non-numeric text such as "abc" or "1.5"
        // throws NumberFormatException.
        if (StringUtils.isNotBlank(jsonString)) {
            result = Long.valueOf(jsonString);
        }
        return result;
    }

    /**
     * Return a Long for the specified JSON property
     * (converting a JSON NULL is done by converting to a blank String, then Java null).
     * @param json
     * @param name
     * @return the Long, a Java null for a JSON NULL or a Java null for a non-existent property.
     * @throws JSONException
     */
    protected Long optJSONLong(JSONObject json, String name) throws JSONException {
        Long result = null;
        String jsonString = optJSONString(json, name);
        if (StringUtils.isNotBlank(jsonString)) {
            result = Long.valueOf(jsonString);
        }
        return result;
    }

    /**
     * Return an Integer for the specified JSON property
     * (converting a JSON NULL is done by converting to a blank String, then Java null).
     * @param json
     * @param name
     * @return the Integer or a Java null for a JSON NULL.
     * @throws JSONException
     */
    protected Integer getJSONInteger(JSONObject json, String name) throws JSONException {
        Integer result = null;
        String jsonString = getJSONString(json, name);
        if (StringUtils.isNotBlank(jsonString)) {
            // Text that parses but is outside int range, such as "3000000000", throws
            // NumberFormatException.
            result = Integer.valueOf(jsonString);
        }
        return result;
    }

    /**
     * Return an Integer for the specified JSON property
     * (converting a JSON NULL is done by converting to a blank String, then Java null).
     * @param json
     * @param name
     * @return the Integer, a Java null for a JSON NULL or a Java null for a non-existent property.
     * @throws JSONException
     */
    protected Integer optJSONInteger(JSONObject json, String name) throws JSONException {
        Integer result = null;
        String jsonString = optJSONString(json, name);
        if (StringUtils.isNotBlank(jsonString)) {
            result = Integer.valueOf(jsonString);
        }
        return result;
    }
}
