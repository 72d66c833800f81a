/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.servlet.internal;

import javax.servlet.http.HttpServletRequest;

import org.restlet.Request;

/** Gives the servlet request behind a call that came through the servlet container. */
public final class ServletUtils {
    /** The request attribute holding the servlet request. */
    public static final String SERVLET_REQUEST = "org.restlet.ext.servlet.HttpServletRequest";

    private ServletUtils() {
    }

    public static HttpServletRequest getRequest(Request request) {
        return (HttpServletRequest) request.getAttributes().get(SERVLET_REQUEST);
    }
}
