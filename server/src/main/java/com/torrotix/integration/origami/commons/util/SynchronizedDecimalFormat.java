package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 *  A wrapper for DecimalFormat that synchronizes all accesses to the
 *  underlying instance.
 */
@BridgeMethodsAdded
public class SynchronizedDecimalFormat implements Serializable {
    
    // Serial version UID
    private static final long serialVersionUID = 7460451663422561855L;

    /** Formatter instance */
    private DecimalFormat format;
    
    /** Pattern Instance */
    private String pattern;

    /**
     * Creates a new SynchronizedDecimalFormat instance, using the specified
     * pattern string.  See the java.text.DecimalFormat documentation
     * for a specification of the format string.
     *
     *  @param pattern the pattern string used to create the internal
     *  instance of java.text.DecimalFormat
     *
     *  @see java.text.DecimalFormat
     */
    public static synchronized SynchronizedDecimalFormat getInstance(String pattern) {
        return new SynchronizedDecimalFormat(pattern);
    }

    /**
     * Private constructor.
     * @param pattern the pattern string used to create the internal
     *  instance of java.text.DecimalFormat
     */
    private SynchronizedDecimalFormat(String pattern) {
        // Symbols come from the default locale at creation, so the same pattern can use different
        // separators on another locale. DecimalFormat is not thread-safe, so all use is
        // synchronized.
        format = new DecimalFormat(pattern);
        this.pattern = pattern;
    }

    /**
     *  Formats the given Number to produce a number string.  The internal 
     *  operation is delegated to an instance of java.text.DecimalFormat.
     *
     *  @param d number to format
     *  @return String
     */
    public synchronized String format(Number d) {
        // A null number throws IllegalArgumentException.
        return format.format(d);
    }

    /**
     *  Parses a number string to produce a Number.  The internal 
     *  operation is delegated to an instance of java.text.DecimalFormat.
     *
     *  @param s number string to parse
     *  @return Number
     *  @throws ParseException if the string cannot be parsed
     */
    public synchronized Number parse(String s) throws ParseException {
        // Gives a Long when the value fits and has no fraction, otherwise a Double. For example,
        // with "#,##0" the text "1,234" gives Long 1234 and "1.5" gives Double 1.5. Trailing text
        // is not rejected.
        return format.parse(s);
    }
    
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
        if (o != null && o instanceof SynchronizedDecimalFormat) {
            SynchronizedDecimalFormat other = (SynchronizedDecimalFormat)o;
            equals = true;
            equals = ObjectUtil.isEqual(this.format, other.format) &&
                ObjectUtil.isEqual(this.pattern, other.pattern);
        }
        return equals;
    }
}
