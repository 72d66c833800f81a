/*
 * Exposes the project collection under /projects. A GET lists the projects whose names match a
 * wildcard pattern, optionally paged. A POST builds a project from JSON and answers 201 with its
 * location, and a sub-resource locator resolves an id or name to a ProjectResource after a
 * view-permission check. ProjectJSONRenderer reads and writes the JSON, and ProjectFactory does
 * the lookups, while the @Template annotations refer to the static templates by name.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.ProjectQueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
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

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/projects")
public class ProjectCollectionResource {
    /**
     * These sample request and response bodies are filled in once at class load. A JSONException
     * there is rethrown unchecked, so the class fails to initialize rather than holding null
     * templates.
     */
    public static final JSONObject PROJECT_JSON_TEMPLATE_FOR_CREATE;
    public static final JSONArray PROJECT_LIST_JSON_TEMPLATE;

    static {
        try {
            PROJECT_JSON_TEMPLATE_FOR_CREATE = new JSONObject()
                .put("name", "The name of the project")
                .put("description", "The project description")
                .put("template", "The project template for this project")
                .put("teams", "The array of team names of the project")
                .put("tags", "The array of tag names of the project")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON);
            // The list template is a one-element array holding the single-project template from
            // ProjectResource.
            PROJECT_LIST_JSON_TEMPLATE = new JSONArray().put(ProjectResource.PROJECT_JSON_TEMPLATE);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The nameLike value arrives as a NamePattern built from the raw string and defaults to *,
     * which matches all names. Its SQL form maps * to % and ? to _, and escapes %, _ and ! with !,
     * so web*_x filters as web%!_x.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about queried projects")
    @Description("Return a JSON representation of queried projects.")
    @Template("PROJECT_LIST_JSON_TEMPLATE")
    public Response getProjectsByPattern(
            @Description("The pattern to use when looking up the project by name.")
            @QueryParam("nameLike") @DefaultValue("*") NamePattern namePattern,
            @Description("The page of projects that should be returned.")
            @QueryParam("pageNumber") String pageNumber,
            @Description("The number of projects to return per page.")
            @QueryParam("pageLineCount") String rowsPerPage,
            @Context UriInfo uriInfo)
    throws Exception {
        uriInfo.getQueryParameters();
        // Paging switches on when either parameter is non-blank, and then a missing line count
        // defaults to 25 per page; otherwise -1 is passed. For example, pageNumber=3 alone gives
        // page 3 with 25 rows, and with neither parameter the query gets page 1 and -1.
        boolean pagingResponseRequested = StringUtils.isNotBlank(pageNumber) || 
            StringUtils.isNotBlank(rowsPerPage);

        int defaultNumPerPage = (pagingResponseRequested ? 25 : -1);
        // A blank value is treated as absent. A non-numeric value reaches Integer.valueOf and
        // throws NumberFormatException.
        int numPerPage = (StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage));
        int pageNum = (StringUtils.isBlank(pageNumber) ? 1 : Integer.valueOf(pageNumber));
        // A zero or negative page number is clamped to 1, while the line count is passed on
        // without a range check.
        pageNum = (pageNum <= 0 ? 1 : pageNum);

        ProjectQueryFilter filter = new ProjectQueryFilter(pageNum, numPerPage);
        // The filter on the NAME column uses the translated SQL pattern, not the raw query text.
        filter.addFilterColumn(SortColumn.NAME, namePattern.getSqlPattern());

        List<Project> projects = ProjectFactory.getInstance().restoreWithFilter(filter);
        JSONArray array = new JSONArray();
        ProjectJSONRenderer renderer = new ProjectJSONRenderer();
        for (Project project : projects) {
            array.put(renderer.toSimpleJSON(project));
        }

        return Response.ok().entity(array).build();
    }

    /**
     * The renderer validates, creates, stores and commits the project before any response is
     * built, so a failure after that point leaves the project saved.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Create a project")
    @Template("PROJECT_JSON_TEMPLATE_FOR_CREATE")
    public Response createProject(
            @Context UriInfo uriInfo,
            JSONObject json)
    throws Exception {
        ProjectJSONRenderer renderer = new ProjectJSONRenderer();
        Project project = renderer.createProject(json);
        // The Location URI joins the base URI, the /projects path and the /{id} template of
        // getProject, filled with the new id, for example base/projects/42.
        URI uri =
            uriInfo.getBaseUriBuilder()
                .path(ProjectCollectionResource.class)
                .path(ProjectCollectionResource.class, "getProject")
                .build(project.getId());

        JSONObject object = renderer.toSimpleJSON(project);
        return Response.created(uri).entity(object).build();
    }

    /**
     * This sub-resource locator hands requests under /projects/{id} to a ProjectResource for the
     * project found by id or name.
     */
    @Path("/{id}")
    public ProjectResource getProject(
            @Required
            @Description("The identifier to use when looking up a project. This can be the name or ID of the project")
            @PathParam("id") String projectIdentifier) {
        Project project = findProject(projectIdentifier);
        // A null project is reported as 404 Not Found, with the identifier in the translated
        // message.
        if (project == null) {
            String message = TranslateMessage.translate("ProjectNotFoundForError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Status.NOT_FOUND, message);
        }

        ProjectResource resource = new ProjectResource(project);
        return resource;
    }

    /**
     * The identifier is treated as an id when RestUtils converts it to one, and otherwise as a
     * project name, and PROJECT_VIEW is asserted on the project found. A name with no match
     * returns null without a permission check. A PersistenceException from either lookup is
     * reported as a 500 with a translated message.
     */
    Project findProject(String projectIdentifier) {
        Project project = null;
        RestUtils utils = new RestUtils();
        Long projectId = utils.toId(projectIdentifier);
        try {
            if (projectId != null) {
                project = ProjectFactory.getInstance().restore(projectId);
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            else {
                project = ProjectFactory.getInstance().restoreForName(projectIdentifier);
                if (project != null) {
                    Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
                }
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("ProjectRestorationError", projectIdentifier);
            WebApplicationExceptionFactory.throwTextException(Status.INTERNAL_SERVER_ERROR, message);
        }

        return project;
    }
}
