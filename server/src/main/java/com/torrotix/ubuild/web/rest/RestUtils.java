package com.torrotix.ubuild.web.rest;

public class RestUtils {

    /**
     * Convert a string to a Long. If the string is not a valid number, then return null.
     * @param s The number as a string.
     * @return The number as a Long or null.
     */
    public Long toId(String s) {
        Long id = null;
        try {
            // Null input also ends up in the catch, because Long.valueOf(null) throws
            // NumberFormatException. Out-of-range or decimal text gives null too.
            id = Long.valueOf(s);
        }
        catch (NumberFormatException exception) {
            // not a valid number, so the id stays null
        }
        return id;
    }
}
