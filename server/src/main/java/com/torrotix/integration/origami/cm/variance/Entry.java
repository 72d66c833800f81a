package com.torrotix.integration.origami.cm.variance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A node of a configuration tree in its JSON form: "name", "varianceType" (NONE, ADDED, REMOVED
 * or CHANGED), "attributes" and "children". An attribute is an entry with a "value" (string or
 * number) and neither attributes nor children.
 */
public class Entry {
    final String name;
    final Object value;
    final String varianceType;
    final List<Entry> attributes = new ArrayList<Entry>();
    final List<Entry> children = new ArrayList<Entry>();

    Entry(String name, Object value, String varianceType) {
        this.name = name;
        this.value = value;
        this.varianceType = varianceType;
    }

    /**
     * A missing varianceType reads as NONE.
     */
    public static Entry createEntryFromJSONObject(JSONObject json) throws JSONException {
        Entry result = new Entry(json.getString("name"), json.opt("value"),
            json.optString("varianceType", "NONE"));
        addEntries(result.attributes, json.optJSONArray("attributes"));
        addEntries(result.children, json.optJSONArray("children"));
        return result;
    }

    private static void addEntries(List<Entry> entries, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(createEntryFromJSONObject(array.getJSONObject(i)));
        }
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("varianceType", varianceType);
        if (value != null) {
            result.put("value", value);
        } else {
            result.put("attributes", getJSONArray(attributes));
            result.put("children", getJSONArray(children));
        }
        return result;
    }

    private static JSONArray getJSONArray(List<Entry> entries) throws JSONException {
        JSONArray result = new JSONArray();
        for (Entry entry : entries) {
            result.put(entry.getJSONObject());
        }
        return result;
    }

    /**
     * Copies this entry with its whole subtree, every node and attribute marked varianceType.
     */
    Entry copy(String varianceType) {
        Entry result = new Entry(name, value, varianceType);
        for (Entry attribute : attributes) {
            result.attributes.add(attribute.copy(varianceType));
        }
        for (Entry child : children) {
            result.children.add(child.copy(varianceType));
        }
        return result;
    }

    /**
     * Removes the first entry named name from the list and returns it, or null when there is none,
     * so duplicate names pair one to one in order.
     */
    static Entry take(List<Entry> entries, String name) {
        for (Iterator<Entry> iter = entries.iterator(); iter.hasNext();) {
            Entry entry = iter.next();
            if (entry.name.equals(name)) {
                iter.remove();
                return entry;
            }
        }
        return null;
    }
}
