/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template such as {@code /job/{jobId}/properties}. A variable stands for one path segment,
 * or for one query value after the '?'.
 */
public class Template {
    public static final int MODE_EQUALS = 2;
    public static final int MODE_STARTS_WITH = 1;

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

    private final String pattern;
    private final List<String> names = new ArrayList<String>();
    private final Pattern regex;
    private int matchingMode = MODE_EQUALS;

    public Template(String pattern) {
        this.pattern = pattern;
        StringBuilder sb = new StringBuilder();
        Matcher m = VARIABLE.matcher(pattern);
        int last = 0;
        while (m.find()) {
            sb.append(Pattern.quote(pattern.substring(last, m.start())));
            boolean inQuery = pattern.lastIndexOf('?', m.start()) >= 0;
            sb.append(inQuery ? "([^&]*)" : "([^/?]+)");
            names.add(m.group(1));
            last = m.end();
        }
        sb.append(Pattern.quote(pattern.substring(last)));
        regex = Pattern.compile(sb.toString());
    }

    public String getPattern() {
        return pattern;
    }

    public int getMatchingMode() {
        return matchingMode;
    }

    public void setMatchingMode(int matchingMode) {
        this.matchingMode = matchingMode;
    }

    /** Matches the text; on success puts the variables, as sent, in the map. */
    public boolean parse(String text, Map<String, Object> variables) {
        Matcher m = regex.matcher(text);
        boolean found = matchingMode == MODE_STARTS_WITH ? m.lookingAt() : m.matches();
        if (found) {
            for (int i = 0; i < names.size(); i++) {
                variables.put(names.get(i), m.group(i + 1));
            }
        }
        return found;
    }
}
