package com.torrotix.ubuild.web.rest.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Immutable wildcard pattern for name lookups, translated once into an SQL pattern. Only
 * queryPattern is serialized; readResolve rebuilds the transient SQL form.
 */
public final class NamePattern implements Serializable {

    private static final Logger log = Logger.getLogger(NamePattern.class);

    private static final long serialVersionUID = 1L;

    public static final String ALL = "*";

    /**
     * A named pattern consists of a string of characters as follows:
     * <ul>
     * <li><code>'*'</code> at least zero characters
     * <li><code>'?'</code> any single character
     * <li>all other characters are normal characters
     * </ul>
     * <p>
     * The literal meaning of <code>'*'</code>, <code>'?'</code> and
     * <code>'\'</code> can be escaped using a backslash, as
     * follows:
     * <ul>
     * <li><code>\*</code> <code>'*'</code> literally
     * <li><code>\?</code> <code>'?'</code> literally
     * <li><code>\\</code> <code>'\'</code> literally
     * </ul>
     * <p>
     * Any other use of the backslash character causes an exception when
     * the constructor is invoked.
     */
    private final String queryPattern;

    /**
     * The SQL equivalent of the {@link #queryPattern}.
     */
    private final transient String sqlPattern;

    /**
     * Constructor.
     *
     * @param queryPattern the {@link #queryPattern}.
     * @throws NamePatternSyntaxException if <code>queryPattern</code> cannot
     *      be parsed.
     */
    public NamePattern(String queryPattern)
    throws NamePatternSyntaxException {
        // Null is rejected. Input that is blank after trimming becomes ALL, so "   " matches every
        // name. Trimming runs before parsing, so "ab\ " loses its space and fails as an incomplete
        // escape.
        Check.nonNull(queryPattern, "queryPattern");

        queryPattern = queryPattern.trim();
        if (queryPattern.length() == 0) {
            queryPattern = ALL;
        }

        this.queryPattern = queryPattern;
        this.sqlPattern = translate(queryPattern);

        if (log.isDebugEnabled()) {
            log.debug("Pattern " + queryPattern + " translated to " + sqlPattern);
        }
    }

    /**
     * True only for exactly "*". A pattern such as "**" matches the same names but returns false.
     */
    public boolean isAll() {
        return getQueryPattern().equals(ALL);
    }

    public String getQueryPattern() {
        return queryPattern;
    }

    public String getSqlPattern() {
        return sqlPattern;
    }

    /**
     * Translates the queryPattern to an SQL pattern.
     *
     * @param string the {@link #queryPattern}.
     * @return the translated pattern.
     */
    private String translate(String string)
    throws NamePatternSyntaxException {
        StringBuilder builder = new StringBuilder();

        boolean inEscape = false;
        // Example: "a*b?_1%" becomes "a%b_!_1!%", and "\*x" becomes "*x". A literal '*' or '?'
        // needs no SQL escape.
        for (char c : string.toCharArray()) {
            if (inEscape && (c == '%' || c == '_' || c == '!')) {
                throw new NamePatternSyntaxException(
                        TranslateMessage.translate("NamePatternInvalidEscapeException",
                                                   String.valueOf(c)));
            }
            switch (c) {
                case '\\' :
                    if (inEscape) {
                        builder.append('\\');
                        inEscape = false;
                    }
                    else {
                        inEscape = true;
                    }
                    break;
                case '*' :
                    if (inEscape) {
                        builder.append('*');
                        inEscape = false;
                    }
                    else {
                        builder.append('%');
                    }
                    break;
                case '?' :
                    if (inEscape) {
                        builder.append('?');
                        inEscape = false;
                    }
                    else {
                        builder.append('_');
                    }
                    break;
                // '%' and '_' are ordinary characters in this syntax but SQL wildcards, and '!' is
                // the escape prefix itself, so each is written with a leading '!'.
                case '%' :
                    builder.append("!%");
                    break;
                case '_' :
                    builder.append("!_");
                    break;
                case '!' :
                    builder.append("!!");
                    break;
                default :
                    if (inEscape) {
                        throw new NamePatternSyntaxException(
                                TranslateMessage.translate("NamePatternInvalidEscapeException",
                                						   String.valueOf(c)));
                    }
                    builder.append(c);
                    break;
            }
        }

        // A trailing lone backslash is rejected rather than silently dropped.
        if (inEscape) {
            throw new NamePatternSyntaxException(
                    TranslateMessage.translate("NamePatternIncompleteEscapeException"));
        }

        return builder.toString();
    }

    /**
     * Rerunning the constructor rebuilds the transient sqlPattern and re-checks the syntax. A
     * stored pattern that no longer parses surfaces as InvalidObjectException, with the syntax
     * error as its cause.
     */
    private Object readResolve()
    throws ObjectStreamException {
        try {
            NamePattern result = new NamePattern(queryPattern);
            return result;
        }
        catch (NamePatternSyntaxException e) {
            throw (InvalidObjectException)
                new InvalidObjectException(e.getMessage()).initCause(e);
        }
    }

    public static class NamePatternSyntaxException extends Exception {
        private static final long serialVersionUID = 1L;

        public NamePatternSyntaxException() {
            super();
        }

        public NamePatternSyntaxException(String message, Throwable cause) {
            super(message, cause);
        }

        public NamePatternSyntaxException(String message) {
            super(message);
        }

        public NamePatternSyntaxException(Throwable cause) {
            super(cause);
        }
    }
}
