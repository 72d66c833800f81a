/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/** A call's request: method, full reference, the part left to route, entity and attributes. */
public class Request {
    private final Method method;
    private final Reference resourceRef;
    private final String remainingPart;
    private final Representation entity;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public Request(Method method, Reference resourceRef, String remainingPart, Representation entity) {
        this.method = method;
        this.resourceRef = resourceRef;
        this.remainingPart = remainingPart;
        this.entity = entity;
    }

    public Method getMethod() {
        return method;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }

    /** The path below the application's mount point. */
    public String getRemainingPart() {
        return remainingPart;
    }

    public Representation getEntity() {
        return entity;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
