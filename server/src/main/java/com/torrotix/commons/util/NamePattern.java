package com.torrotix.commons.util;

/**
 * A name query with the wildcards '*' (any text) and '?' (any one character), and its form as an
 * SQL LIKE pattern (escape character '\').
 */
public class NamePattern {

    /** the query as given */
    protected String queryPattern;

    /** the query as an SQL LIKE pattern */
    protected String sqlPattern;

    protected NamePattern() {
    }

    /**
     * Turns '*' into '%' and '?' into '_', escaping the '%', '_' and '\' of the query.
     *
     * @throws NamePatternSyntaxException if the query ends with an unfinished escape
     */
    protected String translate(String pattern) throws NamePatternSyntaxException {
        StringBuilder result = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*':
                    result.append('%');
                    break;
                case '?':
                    result.append('_');
                    break;
                case '%':
                case '_':
                    result.append('\\').append(c);
                    break;
                case '\\':
                    if (i + 1 >= pattern.length()) {
                        throw new NamePatternSyntaxException("Pattern ends with an escape: " + pattern);
                    }
                    char escaped = pattern.charAt(++i);
                    if (escaped == '%' || escaped == '_' || escaped == '\\') {
                        result.append('\\');
                    }
                    result.append(escaped);
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
