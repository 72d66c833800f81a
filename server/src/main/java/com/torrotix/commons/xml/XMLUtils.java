package com.torrotix.commons.xml;

/**
 * Escapes text for use inside XML (and HTML) content and attribute values.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Replaces the characters &amp; &lt; &gt; &quot; and &#39; by their entity references.
     *
     * @param text the text to escape, may be null
     * @return the escaped text, or null for null
     */
    public static String escapeString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':  result.append("&amp;");  break;
                case '<':  result.append("&lt;");   break;
                case '>':  result.append("&gt;");   break;
                case '"':  result.append("&quot;"); break;
                case '\'': result.append("&#39;");  break;
                default:   result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Like {@link #escapeString(String)}, but gives an empty string for null.
     */
    public static String escapeStringAndNull(String text) {
        return text == null ? "" : escapeString(text);
    }
}
