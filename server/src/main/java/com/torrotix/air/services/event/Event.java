package com.torrotix.air.services.event;

import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An event: an optional source and a set of JSON properties. The property
 * {@link #TYPE_PROPERTY_NAME} names the event's type; listeners also receive events by the
 * simple or canonical name of the event's class or a superclass.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_PROPERTY_NAME = "event_type_name";

    private final transient Object source;
    /** the properties as JSON text, so the event stays serializable */
    private String properties = "{}";

    public Event(Object source) {
        this.source = source;
    }

    public Event(JSONObject properties) {
        this.source = null;
        setProperties(properties);
    }

    public Object getSource() {
        return source;
    }

    /**
     * @return a copy of the properties; change them through setProperties
     */
    public JSONObject getProperties() {
        try {
            return new JSONObject(properties);
        }
        catch (JSONException e) {
            throw new IllegalStateException("Invalid event properties " + properties, e);
        }
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties == null ? "{}" : properties.toString();
    }

    /**
     * @return the property's value as text, or null if the event has no such property
     */
    public String getString(String name) {
        JSONObject json = getProperties();
        return json.has(name) ? json.optString(name) : null;
    }

    /**
     * @return the value of the type property, or null
     */
    public String getEventType() {
        return getString(TYPE_PROPERTY_NAME);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + source + ", properties=" + properties + "]";
    }
}
