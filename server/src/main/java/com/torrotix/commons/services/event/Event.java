package com.torrotix.commons.services.event;

import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An event that can be sent between servers: a set of named properties, one of them
 * ("event_type_name") its type.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_PROPERTY_NAME = "event_type_name";

    /** kept as JSON text, which unlike JSONObject can be serialized */
    private final String properties;

    public Event(JSONObject properties) {
        this.properties = properties == null ? "{}" : properties.toString();
    }

    /**
     * @return a copy of the properties
     */
    public JSONObject getProperties() {
        try {
            return new JSONObject(properties);
        }
        catch (JSONException e) {
            throw new IllegalStateException("Invalid event properties " + properties, e);
        }
    }

    /**
     * @return the property as text, or null when the event does not have it
     */
    public String getString(String name) {
        JSONObject json = getProperties();
        return json.has(name) && !json.isNull(name) ? json.optString(name) : null;
    }

    /**
     * @return the property as a number, or null when the event does not have it
     * @throws NumberFormatException if the property is not a whole number
     */
    public Long getLong(String name) {
        String value = getString(name);
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * @return the type of the event
     */
    public String getEventType() {
        return getString(TYPE_PROPERTY_NAME);
    }

    @Override
    public String toString() {
        return "Event" + properties;
    }
}
