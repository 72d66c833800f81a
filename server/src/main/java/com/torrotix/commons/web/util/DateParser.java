package com.torrotix.commons.web.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses dates written in the ISO 8601 forms the server writes and accepts ("2009-03-05T14:30:00.7-0500",
 * with or without milliseconds, zone or time), or as milliseconds since 1970.
 */
public class DateParser {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SZ",
        "yyyy-MM-dd'T'HH:mm:ss.SXXX",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.S",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
    };

    public DateParser() {
    }

    /**
     * @throws IllegalArgumentException if the text is in none of the accepted forms
     */
    public Date parseDate(String text) {
        String trimmed = text.trim();
        if (trimmed.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(trimmed));
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("Unable to parse date '" + text + "'");
    }
}
