/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.data;

/** A content type; the textual ones are sent with the UTF-8 character set. */
public final class MediaType {
    public static final MediaType ALL = new MediaType("*/*");
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
    public static final MediaType TEXT_XML = new MediaType("text/xml");
    public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

    private final String name;

    public MediaType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The Content-Type header value, or null where the type says nothing (*&#47;*). */
    public String toContentType() {
        if (this == ALL || "*/*".equals(name)) {
            return null;
        }
        return name.startsWith("text/") ? name + "; charset=UTF-8" : name;
    }

    @Override
    public String toString() {
        return name;
    }
}
