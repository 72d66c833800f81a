/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.LinkedHashSet;
import java.util.Set;

/** Reads a comma-separated list of geo tags (letters, digits, '-', '_', '.'). */
public class GeoTagListParser {
    private final Set<String> geoTags = new LinkedHashSet<String>();

    public GeoTagListParser(String tags) throws ParseException {
        for (String tag : tags.split(",")) {
            tag = tag.trim();
            if (!tag.isEmpty()) {
                if (!tag.matches("[A-Za-z0-9._-]+")) {
                    throw new ParseException("invalid geo tag: " + tag);
                }
                geoTags.add(tag);
            }
        }
    }

    public Set<String> getGeoTags() {
        return geoTags;
    }
}
