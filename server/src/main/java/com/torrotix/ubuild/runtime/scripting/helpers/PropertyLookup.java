package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Property access, both through instance and static method calls.
 */
public class PropertyLookup
implements IPropertyLookup {

    /**
     * Pattern used for tokenizing a string where multiple values
     * are separated by commas.
     */
    private static final Pattern commaPattern =
        Pattern.compile(",");


    /**
     * Gets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * 
     * @return the property value for the specified information source.
     */
    public static String getValue(final String name) {
        // Each static call builds a fresh instance. The class keeps no instance state, so this is
        // the same as calling the instance method.
        return (new PropertyLookup()).getValueFor(name);
    }


    /**
     * Gets the property value for the specified information source via its
     * name.  If the value is null, then an empty string is returned instead.
     *
     * @param name must be non-null.
     *
     * @return the property value for the specified information source.
     */
    public static String getValueOrEmpty(final String name) {
        return (new PropertyLookup()).getValueOrEmptyFor(name);
    }


    /**
     * Sets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * @param value may be null.
     */
    public static void setValue(final String name, final String value) {
        (new PropertyLookup()).setValueFor(name, value);
    }


    /**
     * Gets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * 
     * @return the property value for the specified information source.
     */
    public static String get(final String name) {
        return getValue(name);
    }


    /**
     * Sets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * @param value may be null.
     */
    public static void set(final String name, final String value) {
        setValue(name, value);
    }


    /**
     * Gets the property value split into an array for the
     * specified information source via its name.  The property
     * value is split into an array using "," as the delimiter.
     * If the property value is null, then null is returned.
     * 
     * @param name must be non-null.
     * 
     * @return the property value for the specified information source.
     */
    public static String[] getValues(final String name) {
        return (new PropertyLookup()).getValuesFor(name);
    }


    /**
     * Checks if the property value split into an array for the
     * specified information source contains the specified
     * value.  The property value is split into an array using
     * "," as the delimiter.  Each value is compared using
     * {@link StringUtils#equals(CharSequence, CharSequence)},
     * and the comparison is case-sensitive.
     * 
     * @param name must be non-null.
     * @param value must be non-null.
     * 
     * @return true if the property value for the specified
     * information source contains the specified value; false
     * otherwise.
     * 
     * @see StringUtils#equals(CharSequence, CharSequence)
     */
    public static boolean contains(final String name, final String value) {
        return (new PropertyLookup()).containsValueFor(name, value);
    }


    /**
     * Gets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * 
     * @return the property value for the specified information source.
     */
    @Override
    public String getValueFor(final String name) {
        return PropertyEvaluator.resolve(name);
    }


    /**
     * Sets the property value for the specified information source via its
     * name.
     * 
     * @param name must be non-null.
     * @param value may be null.
     */
    @Override
    public void setValueFor(final String name, final String value) {
        // Writes go to the current build request, while reads in getValueFor go through
        // PropertyEvaluator.resolve.
        BuildRequestLookup.getCurrent().setPropertyValue(name, value, false);
    }


    /**
     * Gets the property value split into an array for the
     * specified information source via its name.  The property
     * value is split into an array using "," as the delimiter.
     * If the property value is null, then null is returned.
     * 
     * @param name must be non-null.
     * 
     * @return the property value for the specified information source.
     */
    @Override
    public String[] getValuesFor(final String name) {
        // Null rather than an empty array when the property resolves to null, so callers can tell
        // an unset property from one set to "".
        String[] values = null;
        final String value = getValueFor(name);

        if (value != null) {
            // Pattern.split keeps leading and inner empty elements, drops trailing ones and trims
            // nothing. "a,,b," gives ["a", "", "b"], " a, b" gives [" a", " b"], and "" gives a
            // one-element array holding "".
            values = commaPattern.split(value);
        }

        return values;
    }


    /**
     * Checks if the property value split into an array for the
     * specified information source contains the specified
     * value.  The property value is split into an array using
     * "," as the delimiter.  Each value is compared using
     * {@link StringUtils#equals(CharSequence, CharSequence)},
     * and the comparison is case-sensitive.
     * 
     * @param name must be non-null.
     * @param value must be non-null.
     * 
     * @return true if the property value for the specified
     * information source contains the specified value; false
     * otherwise.
     * 
     * @see StringUtils#equals(CharSequence, CharSequence)
     */
    @Override
    public boolean containsValueFor(final String name, final String value) {
        final String[] resolvedValues = getValuesFor(name);

        if (resolvedValues != null) {
            for (final String resolvedValue : resolvedValues) {
                // Elements from split are never null, so a null value never matches. Spaces are
                // kept, so "b" does not match inside "a, b", while "" matches a value of "".
                if (StringUtils.equals(value, resolvedValue)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the property value for the specified information source via its
     * name.  If the value is null, then an empty string is returned instead.
     *
     * @param name must be non-null.
     *
     * @return the property value for the specified information source.
     */
    @Override
    public String getValueOrEmptyFor(final String name) {
        // Unlike getValueFor, this makes an unset property and one set to "" look the same.
        String value = getValueFor(name);

        if (value == null) {
            value = "";
        }

        return value;
    }
}
