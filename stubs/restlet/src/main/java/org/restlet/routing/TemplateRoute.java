/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.routing;

import org.restlet.resource.ServerResource;

/** A route of a {@link Router}: a template and the resource class that answers it. */
public class TemplateRoute {
    private final Template template;
    private final Class<? extends ServerResource> target;
    private boolean matchingQuery;

    TemplateRoute(Template template, Class<? extends ServerResource> target) {
        this.template = template;
        this.target = target;
    }

    public Template getTemplate() {
        return template;
    }

    Class<? extends ServerResource> getTarget() {
        return target;
    }

    public boolean isMatchingQuery() {
        return matchingQuery;
    }

    /** Whether the query is part of the text matched, where the template names one. */
    public void setMatchingQuery(boolean matchingQuery) {
        this.matchingQuery = matchingQuery;
    }

    public void setMatchingMode(int mode) {
        template.setMatchingMode(mode);
    }
}
