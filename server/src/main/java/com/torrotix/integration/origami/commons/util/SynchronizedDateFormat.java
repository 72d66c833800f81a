package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *  A wrapper for DateFormat that synchronizes all accesses to the
 *  underlying instance.
 */
@BridgeMethodsAdded
public class SynchronizedDateFormat implements Serializable {

    // Serial version UID
    private static final long serialVersionUID = 7460451663422561855L;

    /** Formatter instance */
    private SimpleDateFormat format;
    
    /** Pattern Instance */
    private String pattern;

    /**
     * Creates a new SynchronizedDateFormat instance, using the specified
     * pattern string.  See the java.text.SimpleDateFormat documentation
     * for a specification of the format string.
     *
     *  @param pattern the pattern string used to create the internal
     *  instance of java.text.SimpleDateFormat
     *
     *  @see java.text.SimpleDateFormat
     */
    public static synchronized SynchronizedDateFormat getInstance(String pattern) {
        // Uses the JVM default zone as it is now; a later change to the default does not affect
        // this instance.
        return new SynchronizedDateFormat(pattern, TimeZone.getDefault());
    }

    /**
     * Creates a new SynchronizedDateFormat instance, using the specified
     * pattern string.  See the java.text.SimpleDateFormat documentation
     * for a specification of the format string.
     *
     *  @param pattern the pattern string used to create the internal
     *  instance of java.text.SimpleDateFormat
     *
     *  @param tz the time zone to use when formatting and parsing
     *
     *  @see java.text.SimpleDateFormat
     */
    public static synchronized SynchronizedDateFormat getInstance(String pattern, TimeZone tz) {
        return new SynchronizedDateFormat(pattern, tz);
    }

    /**
     * Private constructor.  Creates a new SynchronizedDateFormat instance, using the specified
     * pattern string.  See the java.text.SimpleDateFormat documentation
     * for a specification of the format string.
     *
     *  @param pattern the pattern string used to create the internal
     *  instance of java.text.SimpleDateFormat
     *
     *  @param tz the time zone to use when formatting and parsing
     *
     *  @see java.text.SimpleDateFormat
     */
    private SynchronizedDateFormat(String pattern, TimeZone tz) {
        // SimpleDateFormat holds mutable calendar state while formatting and parsing, so every use
        // of it goes through a synchronized method of this instance. A bad pattern throws here.
        format = new SimpleDateFormat(pattern);
        // The zone is set only here, so it stays fixed for the life of the instance.
        format.setTimeZone(tz);
        this.pattern = pattern;
    }

    /**
     *  Formats the given Date to produce a date string.  The
     *  internal operation is delegated to an instance of
     *  java.text.SimpleDateFormat.
     *
     *  @param d The Date to format.
     */
    public synchronized String format(Date d) {
        return format.format(d);
    }

    /**
     *  Parses a date string to produce a Date.  The
     *  internal operation is delegated to an instance of
     *  java.text.SimpleDateFormat.
     *
     *  @param s The date string to parse
     *  @throws ParseException if the string cannot be parsed
     */
    public synchronized Date parse(String s) throws ParseException {
        // May stop before the end of the string, so trailing text is not rejected; a string whose
        // start cannot be parsed throws.
        return format.parse(s);
    }
    
    /**
     * Not synchronized; pattern is only set in the constructor.
     */
    public String toPattern() {
        return this.pattern;
    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal instances hash alike.
        return ((format == null) ? 17 : format.hashCode()) * 17 +
            ((pattern == null) ? 5 : pattern.hashCode()) * 5;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof SynchronizedDateFormat) {
            SynchronizedDateFormat other = (SynchronizedDateFormat)o;
            equals = true;
            // SimpleDateFormat equality also covers its time zone, so the same pattern in
            // different zones is not equal.
            equals = ObjectUtil.isEqual(this.format, other.format) &&
                ObjectUtil.isEqual(this.pattern, other.pattern);
        }
        return equals;
    }
}
