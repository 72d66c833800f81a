/*
 * Exposes one secondary process, held as a Workflow, as a JAX-RS resource, and every handler works
 * on the single instance passed to the constructor. GET renders it through
 * SecondaryProcessJSONRenderer. PUT applies the payload with the same renderer and returns the
 * re-rendered state. DELETE removes it and commits the current unit of work. Two sub-paths serve
 * its triggers and its recent dashboard activity. The two static JSON templates document request
 * and response shapes and are referenced by field name from the @Template annotations, so renaming
 * a field requires updating the matching annotation string.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.rest.trigger.TriggerCollectionResource;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The resource for a secondary process.
 */
public class SecondaryProcessResource {

    /**
     * Secondary process JSON template for PUT requests.
     */
    public static final JSONObject SECONDARYPROCESS_JSON_TEMPLATE_FOR_UPDATE;

    /**
     * Secondary process JSON template.
     */
    public static final JSONObject SECONDARYPROCESS_JSON_TEMPLATE;

    static {
        // Both templates are filled in one block because the full template is derived from the
        // update template.
        try {
            SECONDARYPROCESS_JSON_TEMPLATE_FOR_UPDATE = new JSONObject()
                .put("name", "The name of the secondary process")
                .put("description", "The secondary process description")
                .put("active", "Whether or not the secondary process is active")
                .put("notificationScheme", "The notification scheme of the secondary process")
                .put("priority", "The priority of the secondary process")
                .put("skipPreProcessing",
                     "Whether or not to skip pre-processing when running an unforced build for the process")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON)
                .put("properties", RESTDocConstants.PROPERTIES_JSON);

            SECONDARYPROCESS_JSON_TEMPLATE = new JSONObject()
                .put("id", "The ID of the secondary process")
                .put("projectId", "The ID of the project containing the secondary process")
                .put("location",
                     "The URL that can be used to get the JSON representation of the secondary process");

            // Copies every key of the update template into the full template, so GET documents the
            // read-only id, projectId and location plus all updatable fields, while PUT documents
            // only the updatable ones. No key names overlap, so nothing is overwritten here.
            JSONArray keyNames = SECONDARYPROCESS_JSON_TEMPLATE_FOR_UPDATE.names();
            for (int i = 0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                SECONDARYPROCESS_JSON_TEMPLATE.put(key, SECONDARYPROCESS_JSON_TEMPLATE_FOR_UPDATE.get(key));
            }
        }
        catch (JSONException e) {
            // A static initializer cannot throw the checked JSONException, so it is wrapped and
            // class loading fails instead.
            throw new RuntimeException(e);
        }
    }


    /**
     * The single process that every handler and sub-resource in this instance reads or changes.
     */
    private final Workflow secondaryProcess;

    public SecondaryProcessResource(Workflow secondaryProcess) {
        this.secondaryProcess = secondaryProcess;
    }

    /**
     * Get information about the secondary process.
     *
     * @return the details of the secondary process
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about the secondary process")
    @Description("Return a JSON representation of the secondary process")
    @Template("SECONDARYPROCESS_JSON_TEMPLATE")
    public Response getSecondaryProcess() throws Exception {
        SecondaryProcessJSONRenderer jsonRenderer = new SecondaryProcessJSONRenderer();
        JSONObject json = jsonRenderer.toSimpleJSON(secondaryProcess);
        return Response.ok().entity(json).build();
    }

    /**
     * Update the secondary process.
     *
     * @param json the payload of the secondary process
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update the secondary process")
    @Template("SECONDARYPROCESS_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateSecondaryProcess(JSONObject json) throws Exception {
        SecondaryProcessJSONRenderer renderer = new SecondaryProcessJSONRenderer();
        // The update is applied before rendering so the response reflects the new state rather
        // than the submitted payload.
        renderer.updateProcess(secondaryProcess, json);
        JSONObject object = renderer.toSimpleJSON(secondaryProcess);
        return Response.ok().entity(object).build();
    }

    /**
     * Delete the secondary process.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Delete the secondary process")
    public Response delete() throws Exception {
        secondaryProcess.delete();
        // Commits the current unit of work right after the delete call, so the removal is
        // committed before the empty 200 response is built.
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }

    /**
     * Get the resource for the secondary process's trigger collection.
     *
     * @return  the trigger collection resource
     * @throws  Exception if there is an error creating the trigger collection resource
     */
    @Path("/triggers")
    public TriggerCollectionResource getTriggers() throws Exception {
        // Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and
        // continues matching the rest of the path under /triggers against the returned object.
        return new TriggerCollectionResource(secondaryProcess);
    }

    /**
     * Get the activity of the secondary process's most recent runs.
     *
     * @return  the dashboard activity of the process's most recent runs
     * @throws  Exception if there is an error creating the JSON representation
     */
    @GET
    @Path("/dashboardActivity")
    public Response getDashboardActivity() throws Exception {
        // Limits the summaries to the per-user dashboard row count from UBuildUserFactory, looked
        // up by this process's ID.
        BuildLifeWorkflowCaseSummary[] workflowActivity
            = DashboardFactory.getInstance().getBuildLifeWorkflowSummariesByWorkflow(
                secondaryProcess.getId(), null, new Integer(UBuildUserFactory.getNumDashRows()));

        // Uses BuildProcessJSONRenderer's dashboard format rather than the secondary process
        // renderer, so both process kinds produce the same activity JSON.
        BuildProcessJSONRenderer jsonRenderer = new BuildProcessJSONRenderer();
        JSONObject json = jsonRenderer.dashboardActivityToJSON(secondaryProcess, workflowActivity);
        return Response.ok().entity(json).build();
    }
}
