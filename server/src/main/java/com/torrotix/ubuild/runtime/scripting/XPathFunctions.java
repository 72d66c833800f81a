/*
 * Filters property maps, collections and single values by a regular expression, a key prefix or a
 * substring, and formats or shifts dates. Each of the three filters has an Object entry point that
 * dispatches by type: a Map is filtered by key and yields its matching values, a Collection is
 * filtered element by element through the same entry point, and anything else is compared as its
 * string form. Matches are joined with commas, and an empty outcome or a null input yields null
 * rather than an empty string.
 */
package com.torrotix.ubuild.runtime.scripting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class XPathFunctions {
    /**
     * Map is tested before Collection, and a null object falls through every branch to null.
     */
    public static String matches(Object object, String regex) {
        if (object instanceof Map) {
            Map<String, String> map = (Map<String, String>) object;
            return matchesMap(map, regex);
        }
        else if (object instanceof Collection) {
            Collection collection = (Collection) object;
            return matchesCollection(collection, regex);
        }
        else if (object != null) {
            String s = String.valueOf(object);
            return matchesString(s, regex);
        }

        return null;
    }

    /**
     * The regex must match the whole key, not just part of it; for example keys "a.x"->"1",
     * "a.y"->"2", "b"->"3" with regex "a\\..*" give "1,2", in the map's iteration order.
     */
    public static String matchesMap(Map<String, String> properties, String regex) {
        Pattern pattern = Pattern.compile(regex);
        List<String> values = new ArrayList<String>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String keyString = entry.getKey();

            if (pattern.matcher(keyString).matches()) {
                values.add(entry.getValue());
            }
        }

        return (values.isEmpty()) ? null : StringUtils.join(values, ",");
    }

     
    /**
     * Each element goes back through matches, so nested maps and collections are flattened; a list
     * holding that map and the string "a.z" gives "1,2,a.z". Elements that yield null, including
     * null elements, are left out.
     */
    public static String matchesCollection(Collection collection, String regex) {
        List<String> values = new ArrayList<String>();
        for (Object object : collection) {
            String result = matches(object, regex);
            if (result != null) {
                values.add(result);
            }
        }

        if (values.isEmpty()) {
            return null;
        }
        return StringUtils.join(values, ",");
    }

    public static String matchesString(String value, String regex) {
        // String.matches needs the whole value to match, so "abc" with regex "b" gives null, while
        // with ".*b.*" it gives "abc".
        if (value != null && value.matches(regex)) {
            return value;
        }
        return null;
    }

    public static String startsWith(Object object, String prefix) {
        if (object instanceof Map) {
            Map<String, String> map = (Map<String, String>) object;
            return startsWithMap(map, prefix);
        }
        else if (object instanceof Collection) {
            Collection collection = (Collection) object;
            return startsWithCollection(collection, prefix);
        }
        else if (object != null) {
            String s = String.valueOf(object);
            return startsWithString(s, prefix);
        }

        return null;
    }

    public static String startsWithMap(Map<String, String> properties, String prefix) {
        List<String> values = new ArrayList<String>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String keyString = entry.getKey();

            // Only keys are tested; what is collected is the mapped value, not the key.
            if (keyString.startsWith(prefix)) {
                values.add(entry.getValue());
            }
        }

        return (values.isEmpty()) ? null : StringUtils.join(values, ",");
    }

    public static String startsWithCollection(Collection collection, String prefix) {
        List<String> values = new ArrayList<String>();
        for (Object object : collection) {
            String result = startsWith(object, prefix);
            if (result != null) {
                values.add(result);
            }
        }

        if (values.isEmpty()) {
            return null;
        }
        return StringUtils.join(values, ",");
    }

    public static String startsWithString(String value, String prefix) {
        if (value == null) {
            return null;
        }
        return value.startsWith(prefix) ? value : null;
    }

    /**
     * Same dispatch as matches, but the second argument is tested as a plain substring, not as a
     * prefix or a pattern.
     */
    public static String contains(Object object, String prefix) {
        if (object instanceof Map) {
            Map<String, String> map = (Map<String, String>) object;
            return containsMap(map, prefix);
        }
        else if (object instanceof Collection) {
            Collection collection = (Collection) object;
            return containsCollection(collection, prefix);
        }
        else if (object != null) {
            String s = String.valueOf(object);
            return containsString(s, prefix);
        }

        return null;
    }

    public static String containsMap(Map<String, String> properties, String prefix) {
        List<String> values = new ArrayList<String>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String keyString = entry.getKey();

            if (keyString.contains(prefix)) {
                values.add(entry.getValue());
            }
        }

        return (values.isEmpty()) ? null : StringUtils.join(values, ",");
    }

    public static String containsCollection(Collection collection, String prefix) {
        List<String> values = new ArrayList<String>();
        for (Object object : collection) {
            String result = contains(object, prefix);
            if (result != null) {
                values.add(result);
            }
        }

        if (values.isEmpty()) {
            return null;
        }
        return StringUtils.join(values, ",");
    }

    public static String containsString(String value, String prefix) {
        if (value == null) {
            return null;
        }
        return value.contains(prefix) ? value : null;
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default locale and time zone.
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
    
    /**
     * unit is a Calendar field constant such as Calendar.DAY_OF_MONTH, and numberOfUnits may be
     * negative; add(d, Calendar.DAY_OF_MONTH, -1) gives the day before d, with larger fields
     * rolled over as needed, in the default time zone.
     */
    public static Date add(Date startDate, int unit, int numberOfUnits) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        calendar.add(unit, numberOfUnits);
        return calendar.getTime();
    }
}
