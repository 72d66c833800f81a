/*
 * Presents a set of SyntheticProperty objects as a Map keyed by property name; get and put look up
 * the property and delegate to its get and set. Properties are only added through addProperty, and
 * clear and remove throw, so the map never shrinks.
 */
package com.torrotix.anthill3.web.tags;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A bean which provides values for its properties using something other than
 * the Java Bean introspection system.
 *
 * Addition of properties is only possible with the {@link #addProperty}
 * method; properties cannot be removed through the Map interface.
 */

public class SyntheticBean implements Map {

    /**
     * Values here are the SyntheticProperty objects themselves, not the values their get returns.
     */
    private final Map name2property = new HashMap();
    /**
     * A read-only view over the same map, so views from entrySet, keySet and values show later
     * additions but cannot remove entries.
     */
    private final Map unmodifiableName2Property = Collections.unmodifiableMap(name2property);

    public void addProperty(SyntheticProperty property) {
        // A property whose name is already present replaces the earlier one.
        name2property.put(property.getName(), property);
    }

    public Object get(Object raw) {
        // A non-String key fails with ClassCastException, and an unknown name throws
        // NoSuchPropertyException instead of returning null as an ordinary Map would.
        String name = (String) raw;
        SyntheticProperty property = (SyntheticProperty)name2property.get(name);
        if (property == null) throw new NoSuchPropertyException(name);
        return property.get();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean containsKey(Object key) {
        return name2property.containsKey(key);
    }

    public boolean containsValue(Object value) {
        // Compares against the property objects, so a raw value such as an Integer never matches.
        return name2property.containsValue(value);
    }

    public Set entrySet() {
        return unmodifiableName2Property.entrySet();
    }

    public boolean isEmpty() {
        return name2property.isEmpty();
    }

    public Set keySet() {
        return unmodifiableName2Property.keySet();
    }

    public Object put(Object raw, Object value) {
        String name = (String) raw;
        SyntheticProperty property = (SyntheticProperty)name2property.get(name);
        if (property == null) throw new NoSuchPropertyException(name);
        // The property decides whether the write is allowed; a read-only property throws
        // UnsupportedOperationException here. The previous value is never returned.
        property.set(value);
        return null;
    }

    public void putAll(Map map) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            // Entries are applied one at a time, so a failing key leaves earlier entries already
            // set.
            put(entry.getKey(), entry.getValue());
        }
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return name2property.size();
    }

    public Collection values() {
        return unmodifiableName2Property.values();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        synchronized (buffer) {
            buffer.append('{');
            // Each property's get is called, giving for example {A=1, B=2}, in HashMap iteration
            // order.
            for (Iterator i = name2property.values().iterator(); i.hasNext();) {
                SyntheticProperty property = (SyntheticProperty) i.next();
                buffer.append(property.getName());
                buffer.append('=');
                buffer.append(property.get());
                if (i.hasNext()) {
                    buffer.append(", ");
                }
            }
            buffer.append('}');
            return buffer.toString();
        }
    }
}
