/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Shared state of an application: its attributes and the Restlet that serves it. */
public class Context {
    private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private Restlet serverDispatcher;

    public ConcurrentMap<String, Object> getAttributes() {
        return attributes;
    }

    public Restlet getServerDispatcher() {
        return serverDispatcher;
    }

    public void setServerDispatcher(Restlet serverDispatcher) {
        this.serverDispatcher = serverDispatcher;
    }
}
