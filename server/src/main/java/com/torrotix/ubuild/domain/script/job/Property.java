/*
 * Builds criteria that test a named property, looked up through PropertyLookup, against a list of
 * literal values or regular expressions. The static factories return a Property for positive
 * tests, wrap it in Logic.not for negated ones, and use PropertyExistsCriteria for existence
 * checks. Each call to matches records a readable result message such as "Property os was not in
 * {linux, mac}". That message is also kept in lastMessage so a later evaluation does not copy this
 * criterion's own earlier message in again.
 */
package com.torrotix.ubuild.domain.script.job;

import com.torrotix.logic.Criteria;
import com.torrotix.logic.Logic;
import com.torrotix.ubuild.runtime.scripting.helpers.PropertyLookup;

import java.io.IOException;
import java.util.regex.Pattern;

public class Property extends Criteria {
    
    private final String key;
    private final String[] values;
    private final boolean isPattern;
    /**
     * Message produced by the last call to matches; compared with the current result message to
     * tell this criterion's output apart from one set elsewhere.
     */
    private String lastMessage;

//----------------------------------------------------------------------------------------------
    public static Criteria is(String propName, String value) {
        // A single value is handled as a one-element list.
        return in(propName, value);
    }
    
//----------------------------------------------------------------------------------------------
    public static Criteria not(String propName, String value) {
        return notIn(propName, value);
    }
    
//----------------------------------------------------------------------------------------------
    public static Criteria in(String propName, String... values) {
        return new Property(propName, false, values);
    }

//----------------------------------------------------------------------------------------------
    public static Criteria notIn(String propName, String... values) {
        return Logic.not(in(propName, values));
    }

//----------------------------------------------------------------------------------------------
    public static Criteria like(String propName, String value) {
        // Wraps the single value in an array so the call goes to the varargs overload.
        return like(propName, new String[] {value});
    }

//----------------------------------------------------------------------------------------------
    public static Criteria like(String propName, String... values) {
        return new Property(propName, true, values);
    }

//----------------------------------------------------------------------------------------------
    public static Criteria notLike(String propName, String value) {
        return notLike(propName, new String[] {value});
    }

//----------------------------------------------------------------------------------------------
    public static Criteria notLike(String propName, String... values) {
        return Logic.not(like(propName, values));
    }

//----------------------------------------------------------------------------------------------
    public static Criteria exists(String propName) {
        return new PropertyExistsCriteria(propName);
    }

//----------------------------------------------------------------------------------------------
    public static Criteria notExists(String propName) {
        return Logic.not(new PropertyExistsCriteria(propName));
    }
    
//----------------------------------------------------------------------------------------------
    public Property(String key, String[] values, boolean isPattern) {
        this.key = key;
        // The array is copied so later changes to the caller's array do not change what is tested.
        this.values = (values == null ? null : values.clone());
        this.isPattern = isPattern;
    }
    
//----------------------------------------------------------------------------------------------
    public Property(String key, boolean isPattern, String... values) {
        this.key = key;
        this.values = (values == null ? null : values.clone());
        this.isPattern = isPattern;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public boolean matches(Object object) throws IOException {
        boolean result = false;
        String value = PropertyLookup.getValue(key);
        StringBuilder messagebuffer = new StringBuilder();
        boolean matches;

        // add message from other criteria
        if (this.getResultMessage() != null && !this.getResultMessage().equals(this.lastMessage)) {
            messagebuffer.append(getResultMessage()).append("\n");
        }
        // The "Property ... was in {" header is inserted at this offset, after any carried-over
        // message and before the value list.
        int start = messagebuffer.length();

        // only continue if there's actually a property
        if (value != null) {
            // can't do anything without a set of values to test against
            if (this.values == null || this.values.length == 0) {
                // Returns without setting a result message, so the previous message stays in
                // place.
                return false;
            }
            
            // Appends each value to the message as a comma-separated list; for each position the
            // inner loop tests the property against every value and stops at the first match.
            for (int i = 0; i < this.values.length; i++) {
                messagebuffer.append(String.valueOf(values[i]));
                if (i < this.values.length-1) {
                    messagebuffer.append(", ");
                }

                // if regex Pattern, do the pattern matching
                if (this.isPattern) {
                    for (int v = 0; v < this.values.length; v++) {
                        // Pattern.matches needs the whole value to match; "linux-x86" matches
                        // "linux.*" but not "linux".
                        matches = Pattern.matches(this.values[v], value);
                        if (matches) {
                            result = true;
                            break;
                        }
                    }
                }
                // else just check to see if the values equal
                else {
                    for (int v = 0; v < this.values.length; v++) {
                        matches = value.equals(this.values[v]);
                        if (matches) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        // With key "os", values {"linux","mac"} and property "win" this gives "Property os was not
        // in {linux, mac}"; an unset property gives "Property os was not in {}".
        messagebuffer.insert(start, "Property "+this.key+" was"+(result?"":" not")+" in {");
        messagebuffer.append("}");
        this.lastMessage = messagebuffer.toString();
        setResultMessage(this.lastMessage);

        return result;
    }
    
}
