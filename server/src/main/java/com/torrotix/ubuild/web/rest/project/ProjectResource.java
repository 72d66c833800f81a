/*
 * Serves one project over JAX-RS. It answers GET, PUT and DELETE on the project itself and hands
 * sub-paths to child resource objects, each built around the Project held in the final field.
 * Reads and updates both go through a new ProjectJSONRenderer, so a PUT answers with the project
 * as rendered after the update. The two static JSON objects are documentation samples named by the
 * @Template annotations, and the read sample is the update sample plus the id and location keys.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.rest.project.process.BuildProcessCollectionResource;
import com.torrotix.ubuild.web.rest.project.process.SecondaryProcessCollectionResource;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectResource {
    private final Project project;

    public static final JSONObject PROJECT_JSON_TEMPLATE_FOR_UPDATE;
    public static final JSONObject PROJECT_JSON_TEMPLATE;

    static {
        try {
            // Must be assigned before the copy loop below, which reads its key names.
            PROJECT_JSON_TEMPLATE_FOR_UPDATE =
                new JSONObject()
                    .put("name", "The name of the project")
                    .put("active", "Whether or not the project is active.")
                    .put("description", "The project description")
                    .put("tags", "The array of tag names of the project")
                    .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON);

            // Starts with only the two read-only keys; the loop adds the five update keys, giving
            // seven in all: id, location, name, active, description, tags and templatedProperties.
            PROJECT_JSON_TEMPLATE =
                new JSONObject()
                    .put("id", "The ID of the project")
                    .put("location", "The URL that can be used to get the JSON representation of the project");

            // Copy all keys and descriptions of the update template.
            JSONArray keyNames = PROJECT_JSON_TEMPLATE_FOR_UPDATE.names();
            // put(key, get(key)) stores the same value object, so templatedProperties in both
            // templates refers to one shared JSONObject.
            for (int i=0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                PROJECT_JSON_TEMPLATE.put(key, PROJECT_JSON_TEMPLATE_FOR_UPDATE.get(key));
            }
        }
        catch (JSONException e) {
            // JSONException is checked and cannot leave a static initializer, so it is wrapped. A
            // failure here makes class initialization fail with an ExceptionInInitializerError,
            // and the resource class is then unusable.
            throw new RuntimeException(e);
        }
    }

    public ProjectResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about the project")
    @Description("Return a JSON representation of the project")
    @Template("PROJECT_JSON_TEMPLATE")
    public Response getProject() throws Exception {
        // The response is the simple JSON rendering of the project held by this resource.
        JSONObject json = new ProjectJSONRenderer().toSimpleJSON(project);

        return Response.ok().entity(json).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update the project")
    @Template("PROJECT_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateProject(JSONObject json) throws Exception {
        ProjectJSONRenderer renderer = new ProjectJSONRenderer();
        // Applies the request body to the project in place, and the same renderer then renders the
        // updated state. This method calls no commit itself, unlike delete.
        renderer.updateProject(project, json);

        JSONObject object = renderer.toSimpleJSON(project);
        return Response.ok().entity(object).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete the project")
    public Response delete() throws Exception {
        project.delete();

        // Commits the current unit of work so the deletion is persisted. If commit throws, the
        // exception propagates and no 200 response is sent.
        UnitOfWork.getCurrent().commit();

        return Response.ok().build();
    }

    /**
     * Sub-resource locator: it has no HTTP method annotation, so JAX-RS hands the rest of the path
     * to the returned object. The sibling locators below work the same way.
     */
    @Path("/buildProcesses")
    public BuildProcessCollectionResource getBuildProcesses() {
        return new BuildProcessCollectionResource(project);
    }

    @Path("/secondaryProcesses")
    public SecondaryProcessCollectionResource getSecondaryProcesses() {
        return new SecondaryProcessCollectionResource(project);
    }

    @Path("/notificationSubscriptions")
    public ProjectNotificationSubscriptionResource getSubscriptions(
            @Context UriInfo uriInfo) {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // parseBoolean gives true only for "true" in any letter case. A missing parameter gives
        // null from getFirst, which parses as false.
        boolean allowNull = Boolean.parseBoolean(queryParams.getFirst("allowNull"));

        return new ProjectNotificationSubscriptionResource(project, allowNull);
    }

    @Path("/recentProcessActivity")
    public RecentProcessActivityResource getBuildLifeSummaries() {
        return new RecentProcessActivityResource(project);
    }

    @Path("/latestStatus")
    public LatestStatusResource getLatestStatusSummaries() {
        return new LatestStatusResource(project);
    }

    @Path("/latestBuilds")
    public LatestBuildsResource getLatestBuildsSummaries() {
        return new LatestBuildsResource(project);
    }
}
