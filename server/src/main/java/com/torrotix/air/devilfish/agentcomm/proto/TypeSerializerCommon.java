/*
 * Base class for JSON type serializers that adds typed field readers. Each reader checks the Java
 * class of the raw stored value rather than converting it, so a number found where a string is
 * expected is an error. The required getters throw JSONException with "not found" when the key is
 * absent and "is not a ..." when the value has another type. The optional readers return null or
 * false when the key is absent or holds JSON null. Every JSONObject reader rejects a null key with
 * NullPointerException.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

abstract class TypeSerializerCommon<T>
        implements TypeSerializer<T> {

    /**
     * Example: with {"a":5}, optString(o, "a") throws, {"a":null} gives null, and a missing "a"
     * gives null.
     */
    protected String optString(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v == null) {
            return null;
        }
        if (v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not a String.");
    }

    /**
     * A missing key and JSON null both give false; only a stored Boolean gives its value, and any
     * other type throws.
     */
    protected boolean optBoolean(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v == null) {
            return false;
        }
        if (v == JSONObject.NULL) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not a Boolean.");
    }

    /**
     * A missing key reports "not found". JSON null is a non-null object that is not a Boolean, so
     * it falls through to "is not a Boolean".
     */
    protected boolean getBoolean(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v != null) {
            if (v instanceof Boolean) {
                return ((Boolean) v).booleanValue();
            }
        }
        else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                    "] not found.");
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not a Boolean.");
    }

    /**
     * Unlike optString, JSON null is not treated as absent: it fails with "is not a String".
     */
    protected String getString(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                    "] not found.");
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not a String.");
    }

    /**
     * opt returns null for an index out of range, so a short array reports "not found" for that
     * index.
     */
    protected String getString(JSONArray array, int i)
            throws JSONException {

        Object v = array.opt(i);
        if (v == null) {
            throw new JSONException("JSONArray[" + i +
                    "] not found.");
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONArray[" + i +
                "] is not a String.");
    }

    /**
     * Only a value held as Integer is accepted; a Long, even a small one, or a Double is rejected.
     */
    protected int getInt(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                    "] not found.");
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not an Integer.");
    }

    /**
     * An Integer is widened to long and a Long is returned as is; a Double or a string is
     * rejected.
     */
    protected long getLong(JSONObject o, String key)
            throws JSONException {

        if (key == null) {
            throw new NullPointerException("key null");
        }

        Object v = o.opt(key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                    "] not found.");
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) +
                "] is not a Long.");
    }
}
