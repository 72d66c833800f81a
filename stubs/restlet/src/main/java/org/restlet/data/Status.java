/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.data;

/** An HTTP status with an optional description. */
public final class Status {
    public static final Status SUCCESS_OK = new Status(200, null);
    public static final Status SUCCESS_NO_CONTENT = new Status(204, null);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, null);
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, null);
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, null);

    private final int code;
    private final String description;

    public Status(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isError() {
        return code >= 400;
    }
}
