/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.data;

/** A request method such as GET. */
public final class Method {
    private final String name;

    public Method(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
