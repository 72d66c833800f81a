/*
 * Exposes the secondary processes of one project, meaning workflows that are not originating build
 * processes: listing them, creating one from a process template, and resolving a single one by ID
 * or name for a SecondaryProcessResource. Creation delegates to
 * SecondaryProcessJSONRenderer.createProcess and answers 201 with a Location URI built from the
 * path template of the single-process locator. Lookup rejects unknown identifiers, originating
 * processes and processes from other projects with 404, and maps persistence failures to 500.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Summary("Resources for working with secondary process templates.")
public class SecondaryProcessCollectionResource {

    /**
     * Documentation sample for the POST body; "template" names the process template and "teams"
     * takes an array of team names.
     */
    public static final JSONObject SECONDARYPROCESS_JSON_TEMPLATE_FOR_CREATE;
    public static final JSONArray SECONDARYPROCESS_LIST_JSON_TEMPLATE;

    static {
        try {
            SECONDARYPROCESS_JSON_TEMPLATE_FOR_CREATE = new JSONObject()
                .put("name", "The name of the secondary process")
                .put("description", "The secondary process description")
                .put("template", "The process template for this secondary process")
                .put("notificationScheme", "The notification scheme of the secondary process")
                .put("priority", "The priority of the secondary process")
                .put("teams", "The array of team names that have access to the secondary process")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON)
                .put("properties", RESTDocConstants.PROPERTIES_JSON);

            // The list sample reuses SecondaryProcessResource's single-process template, so it
            // depends on that class's static initialization succeeding.
            SECONDARYPROCESS_LIST_JSON_TEMPLATE = new JSONArray()
                .put(SecondaryProcessResource.SECONDARYPROCESS_JSON_TEMPLATE);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private final Project project;

    /**
     * @param project the project we are operating on
     */
    public SecondaryProcessCollectionResource(Project project) {
        super();
        this.project = project;
    }

    /**
     * Get information about the secondary processes of the project
     *
     * @return a JSON array of the project's secondary processes
     */
    @GET
    @Produces("application/json")
    @Summary("Get information about queried secondary processes")
    @Template("SECONDARYPROCESS_LIST_JSON_TEMPLATE")
    @Description("Return a JSON representation of secondary processes.")
    public Response getSecondaryProcesses() throws Exception {
        JSONArray array = new JSONArray();

        SecondaryProcessJSONRenderer renderer = new SecondaryProcessJSONRenderer();

        // The project's workflows come back as one array, and only the non-originating ones are
        // treated as secondary processes.
        List<Workflow> processes =
            Arrays.asList(WorkflowFactory.getInstance().restoreAllForProject(project));
        for (Workflow process : processes) {
            // Originating workflows are build processes and are served elsewhere, so they are
            // filtered out of this listing.
            if (!process.isOriginating()) {
                array.put(renderer.toSimpleJSON(process));
            }
        }

        return Response.ok().entity(array).build();
    }

    /**
     * Create a secondary process from the given JSON
     *
     * @param uriInfo the request URI information
     * @param json the JSON to use for creating the process
     * @return a JSON representation of the new process
     */
    @POST
    @Summary("Create a secondary process")
    @Template("SECONDARYPROCESS_JSON_TEMPLATE_FOR_CREATE")
    @Consumes("application/json")
    public Response createSecondaryProcess(@Context UriInfo uriInfo, JSONObject json)
    throws Exception {
        SecondaryProcessJSONRenderer renderer = new SecondaryProcessJSONRenderer();
        Workflow process = renderer.createProcess(json, project);
        // Appends the "/{id}" path of getSecondaryProcess to the request path and fills in the new
        // ID; a POST to .../secondaryProcesses creating process 42 gives
        // .../secondaryProcesses/42.
        URI location = uriInfo.getAbsolutePathBuilder()
            .path(SecondaryProcessCollectionResource.class, "getSecondaryProcess")
            .build(new Object[]{ process.getId() });
        JSONObject object = renderer.toSimpleJSON(process);

        return Response.created(location).entity(object).build();
    }

    @Path("/{id}")
    @Summary("Get information about the specified secondary process")
    @Description("Returns a JSON representation of a secondary process.")
    public SecondaryProcessResource getSecondaryProcess(
            @Description("The identifier to use when looking up a secondary process. "
                + "This can be the name or ID of the process")
            @PathParam("id") String secondaryProcessIdentifier) {
        Workflow process = null;

        try {
            WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
            // When toId yields null the identifier is treated as a process name, and that lookup
            // is scoped to this project; an ID lookup is not scoped, which is why project
            // membership is checked below.
            Long secondaryProcessId = new RestUtils().toId(secondaryProcessIdentifier);
            if (secondaryProcessId != null) {
                process = workflowFactory.restore(secondaryProcessId);
            }
            else {
                process = workflowFactory.restoreForProjectAndWorkflowName(project,
                    secondaryProcessIdentifier);
            }

            // Each failed check is reported as 404 with a translated message that carries the
            // identifier the client sent.
            if (process == null) {
                String message = TranslateMessage.translate("SecondaryProcessIdNotFoundError",
                    secondaryProcessIdentifier);
                WebApplicationExceptionFactory.throwTextException(Response.Status
                    .NOT_FOUND, message);
            }
            if (process.isOriginating()) {
                String message = TranslateMessage.translate("BuildProcessNotSecondaryProcessError",
                    secondaryProcessIdentifier);
                WebApplicationExceptionFactory.throwTextException(Response.Status
                    .NOT_FOUND, message);
            }
            // Stops a numeric ID from reaching a process in another project through this project's
            // URL; the message argument joins the identifier and project ID with "|", for example
            // "42|7".
            if (!project.equals(process.getProject())) {
                String message = TranslateMessage.translate("BuildProcessNotInProjectError",
                    secondaryProcessIdentifier + "|" + project.getId());
                WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND,
                    message);
            }
        }
        catch (PersistenceException e) {
            // Only PersistenceException is mapped here, to 500 with a fixed message, so the 404
            // failures raised inside the try are not caught by this handler.
            String message = TranslateMessage.translate("SecondaryProcessRestorationError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR,
                message);
        }
        return new SecondaryProcessResource(process);
    }
}
