/*
 * Gives scripts read access to properties through a PropertyLookup, either a new default one or
 * one passed in. It adds blank, equality and contains checks on top of the value that is looked
 * up.
 */
package com.torrotix.ubuild.scripting;

import com.torrotix.ubuild.runtime.scripting.helpers.PropertyLookup;

import org.apache.commons.lang3.StringUtils;

/**
 * This class wraps {@link PropertyLookup} to provide property access to scripts.
 */
public class ScriptPropertyAccess {

    private final PropertyLookup propertyLookup;

    public ScriptPropertyAccess() {
        propertyLookup = new PropertyLookup();
    }

    public ScriptPropertyAccess(final PropertyLookup propertyLookup) {
        this.propertyLookup = propertyLookup;
    }

    public String get(final String propName) {
        return propertyLookup.getValueFor(propName);
    }

    public String getOrEmpty(final String propName) {
        return propertyLookup.getValueOrEmptyFor(propName);
    }

    /**
     * A property whose value is empty or only whitespace counts as absent here.
     */
    public boolean has(final String propName) {
        return !isBlank(propName);
    }

    public boolean isBlank(final String propName) {
        return StringUtils.isBlank(get(propName));
    }

    /**
     * The comparison is null-safe: if both are null the result is true, so asking for a null value
     * matches a missing property. This method overloads Object.equals rather than overriding it.
     */
    public boolean equals(final String propName, final String expectedValue) {
        return StringUtils.equals(expectedValue, get(propName));
    }

    public boolean containsValue(final String propName, final String value) {
        return propertyLookup.containsValueFor(propName, value);
    }

    /**
     * Same as {@link #containsValue(String, String)}.
     *
     * @param propName
     * @param value
     * @return boolean
     */
    public boolean hasPropertyWithValue(final String propName, final String value) {
        return containsValue(propName, value);
    }

}
