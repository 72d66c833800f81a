package com.torrotix.ubuild.preflight.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A path pattern in the usual form: '*' and '?' match within one path segment, a '**' segment
 * matches any number of segments. Separators are normalized to '/'.
 */
public final class PathPattern {
    private final String pattern;

    public PathPattern(String pattern) throws SyntaxException {
        if (pattern == null || pattern.trim().length() == 0) {
            throw new SyntaxException("A path pattern must not be blank");
        }
        String p = pattern.trim().replace('\\', '/');
        for (String segment : p.split("/")) {
            if (segment.contains("**") && !segment.equals("**")) {
                throw new SyntaxException("'**' must be a whole path segment: " + pattern);
            }
        }
        this.pattern = p;
    }

    /**
     * @return the patterns of the given texts, in their order; none for null.
     */
    public static List<PathPattern> toPathPatterns(String[] patterns) throws SyntaxException {
        List<PathPattern> result = new ArrayList<PathPattern>();
        if (patterns != null) {
            for (String pattern : patterns) {
                result.add(new PathPattern(pattern));
            }
        }
        return result;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
