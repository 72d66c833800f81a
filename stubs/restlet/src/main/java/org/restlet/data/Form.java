/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** Name and value pairs of a query string, decoded. */
public class Form {
    private final List<String[]> entries = new ArrayList<String[]>();

    public Form(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? null : pair.substring(eq + 1);
                entries.add(new String[] {URLDecoder.decode(name, "UTF-8"),
                        value == null ? null : URLDecoder.decode(value, "UTF-8")});
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values of the named parameter joined by commas, or null if it is absent. */
    public String getValues(String name) {
        StringBuilder result = null;
        for (String[] entry : entries) {
            if (entry[0].equals(name)) {
                if (result == null) {
                    result = new StringBuilder();
                }
                else {
                    result.append(',');
                }
                if (entry[1] != null) {
                    result.append(entry[1]);
                }
            }
        }
        return result == null ? null : result.toString();
    }
}
