/*
 * Serves the build processes of one project. GET lists them one page at a time, filtered by a name
 * pattern; POST creates one; and an id path segment resolves to a BuildProcessResource for a
 * single process. Lookup accepts either an id or a name, and it answers 404 when the process is
 * missing, is not originating, or belongs to another project. The static templates document
 * request and response shapes for the @Template annotations, and the list template wraps
 * BuildProcessResource's single-process template in an array.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.workflow.ProcessQueryFilter;
import com.torrotix.ubuild.domain.workflow.ProcessQueryFilter.TypeFilter;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.rest.project.NamePattern;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Summary("Resources for working with build process templates.")
public class BuildProcessCollectionResource {
    private final Project project;

    public static final JSONObject BUILDPROCESS_JSON_TEMPLATE_FOR_CREATE;
    public static final JSONArray BUILDPROCESS_LIST_JSON_TEMPLATE;

    static {
        try {
            BUILDPROCESS_JSON_TEMPLATE_FOR_CREATE =
                new JSONObject()
                    .put("name", "The name of the build process")
                    .put("description", "The build process description")
                    .put("template", "The process template for this build process")
                    .put("notificationScheme", "The notification scheme of the build process")
                    .put("priority", "The priority of the build process")
                    .put("skipPreProcessing", "Whether or not to skip pre-processing when running an unforced build for the process")
                    .put("teams", "The array of team names that have access to the build process")
                    .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON)
                    .put("properties", RESTDocConstants.PROPERTIES_JSON);
            // Reading BuildProcessResource's static template makes that class initialize first.
            BUILDPROCESS_LIST_JSON_TEMPLATE = new JSONArray().put(BuildProcessResource.BUILDPROCESS_JSON_TEMPLATE);
        }
        catch (JSONException e) {
            // As in the other static initializers, the checked JSONException is wrapped, so a
            // failure here fails class initialization.
            throw new RuntimeException(e);
        }
    }

    public BuildProcessCollectionResource(Project project) {
        this.project = project;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about queried build processes")
    @Description("Return a JSON representation of build processes.")
    @Template("BUILDPROCESS_LIST_JSON_TEMPLATE")
    public Response getBuildProcessesByPattern (
            @Description("The pattern to use when looking up the process by name")
        @QueryParam("nameLike") @DefaultValue("*") NamePattern namePattern,
            @Description("The page of build processes that should be returned")
        @QueryParam("pageNumber") @DefaultValue("1") int pageNumber,
            @Description("The number of build processes to return per page")
        @QueryParam("pageLineCount") @DefaultValue("25") int pageLineCount) throws Exception {
        JSONArray array = new JSONArray();
        BuildProcessJSONRenderer renderer = new BuildProcessJSONRenderer();

        // Page number and page size, 1 and 25 by default, go to the filter without any checks
        // here.
        ProcessQueryFilter filter = new ProcessQueryFilter(pageNumber, pageLineCount);
        // The nameLike pattern is applied to the NAME column in its SQL form.
        filter.addFilterColumn(SortColumn.NAME, namePattern.getSqlPattern());
        // The build type filter and the project narrow the query to build processes of this
        // project.
        filter.setTypeFilter(TypeFilter.BUILD);
        filter.setProject(project);
        List<Workflow> processes = WorkflowFactory.getInstance().restoreWithFilter(filter);

        for (Workflow process : processes) {
            array.put(renderer.toSimpleJSON(process));
        }

        return Response.ok().entity(array).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Create a build process")
    @Template("BUILDPROCESS_JSON_TEMPLATE_FOR_CREATE")
    public Response createBuildProcess(@Context UriInfo uriInfo, JSONObject json)
        throws Exception {
        BuildProcessJSONRenderer renderer = new BuildProcessJSONRenderer();
        // The process is created from the JSON for this project; this method calls no commit
        // itself.
        Workflow process = renderer.createProcess(json, project);

        // The Location URI appends getBuildProcess's /{id} template to the request path and fills
        // it with the new id, so a POST to .../buildProcesses for id 42 gives
        // .../buildProcesses/42.
        URI uri =
            uriInfo.getAbsolutePathBuilder().
                path(BuildProcessCollectionResource.class, "getBuildProcess")
                .build(process.getId());

        JSONObject object = renderer.toSimpleJSON(process);
        // Answers 201 Created with the simple JSON of the new process.
        return Response.created(uri).entity(object).build();
    }

    @Path("/{id}")
    @Summary("Get information about the specified build process")
    @Description("Returns a JSON representation of a build process.")
    public BuildProcessResource getBuildProcess(
            @Required @Description("The identifier to use when looking up a build process. This can be the name or ID of the process")
        @PathParam("id") String buildProcessIdentifier){

        Workflow process = null;
        String message = null;
        try {
            WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
            // A null result from toId means the identifier is not treated as an id, and the
            // process is then looked up by name within this project.
            Long buildProcessId = new RestUtils().toId(buildProcessIdentifier);
            if (buildProcessId != null) {
                process = workflowFactory.restore(buildProcessId);
            }
            else {
                process = workflowFactory.restoreForProjectAndWorkflowName(project, buildProcessIdentifier);
            }

            // Each check below reports its problem as a 404 text response with a translated
            // message.
            if (process == null) {
                message = TranslateMessage.translate("BuildProcessIdNotFoundError", buildProcessIdentifier);
                WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
            }

            // A process that is found but not originating is refused with 404, even when it was
            // found by id.
            if (!process.isOriginating()) {
                message = TranslateMessage.translate("SecondaryProcessNotBuildProcessError", buildProcessIdentifier);
                WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
            }

            // A lookup by id is not limited to this project, so this check refuses a process from
            // another project. The message argument joins the identifier and project id with a
            // pipe, so identifier 7 in project 3 gives "7|3".
            if (!project.equals(process.getProject())) {
                message = TranslateMessage.translate("BuildProcessNotInProjectError", buildProcessIdentifier + "|" + project.getId());
                WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
            }
        }
        catch (PersistenceException e) {
            // A persistence failure during lookup becomes a 500 response with a generic translated
            // message.
            message = TranslateMessage.translate("BuildProcessRestorationError");
            WebApplicationExceptionFactory.throwTextException(Status.INTERNAL_SERVER_ERROR, message);
        }

        return new BuildProcessResource(process);
    }
}
