/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.routing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;

/**
 * Sends a call to the first route whose template matches the path left to route; the template's
 * variables become request attributes. No match answers 404.
 */
public class Router extends Restlet {
    private final List<TemplateRoute> routes = new CopyOnWriteArrayList<TemplateRoute>();

    public Router(Context context) {
        super(context);
    }

    public TemplateRoute attach(String pattern, Class<? extends ServerResource> target) {
        TemplateRoute route = new TemplateRoute(new Template(pattern), target);
        routes.add(route);
        return route;
    }

    @Override
    public void handle(Request request, Response response) {
        String path = request.getRemainingPart();
        String query = request.getResourceRef().getQuery();
        for (TemplateRoute route : routes) {
            String text = path;
            if (route.isMatchingQuery() && route.getTemplate().getPattern().indexOf('?') >= 0) {
                text = path + "?" + (query == null ? "" : query);
            }
            Map<String, Object> variables = new HashMap<String, Object>();
            if (route.getTemplate().parse(text, variables)) {
                request.getAttributes().putAll(variables);
                ServerResource resource;
                try {
                    resource = route.getTarget().getDeclaredConstructor().newInstance();
                }
                catch (Exception e) {
                    throw new IllegalStateException("Cannot create " + route.getTarget().getName(), e);
                }
                resource.init(getContext(), request, response);
                resource.handle();
                return;
            }
        }
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    }
}
