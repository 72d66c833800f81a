/*
 * Serves a project's notification subscriptions as JSON and answers 200 with the renderer's
 * object. The work is delegated to NotificationSubscriptionJSONRenderer, which gets the project
 * and the allowNull flag given at construction.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.web.rest.subscription.NotificationSubscriptionJSONRenderer;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class ProjectNotificationSubscriptionResource {
    private final Project project;
    /**
     * This flag is passed unchanged to projectToSubscriptionJSON on every request.
     */
    private final boolean allowNull;

    public ProjectNotificationSubscriptionResource(Project project, boolean allowNull) {
        this.project = project;
        this.allowNull = allowNull;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubscriptions() throws Exception {
        NotificationSubscriptionJSONRenderer renderer = new NotificationSubscriptionJSONRenderer();
        JSONObject json = renderer.projectToSubscriptionJSON(this.project, this.allowNull);
        return Response.ok().entity(json).build();
    }
}
