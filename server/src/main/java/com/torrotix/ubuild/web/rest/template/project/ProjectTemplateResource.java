/*
 * Serves one project template over JAX-RS. The class has no @Path of its own, so it is reached as
 * a sub-resource built around the ProjectTemplate given to the constructor. Each handler works on
 * that one instance: reading, updating and deleting the template, listing a page of the projects
 * that use it, and reading, writing and removing its properties. JSON parsing and rendering go to
 * a new ProjectTemplateJSONRenderer on each call, so the template is the only state the handlers
 * share. The static JSON objects describe request bodies for the REST docs, and @Template
 * annotations refer to them by field name.
 */
package com.torrotix.ubuild.web.rest.template.project;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every handler acts on the template fixed at construction, so one instance of this class answers
 * requests for exactly one template.
 */
public class ProjectTemplateResource {

    /**
     * Set once in the constructor and never reassigned; every GET, PUT and DELETE below reads or
     * changes this object.
     */
    private final ProjectTemplate projectTemplate;


    public ProjectTemplateResource(ProjectTemplate projectTemplate) {
        this.projectTemplate = projectTemplate;
    }

    // ------------------------- property getter ----------------------------//

    /**
     * @return Information about one project template
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a project template")
    @Description("Return a JSON representation of a project template")
    public Response getProjectTemplate() throws Exception {
        // The renderer is created per call and holds no state between requests.
        JSONObject json = new ProjectTemplateJSONRenderer().toSimpleJSON(projectTemplate);
        return Response.ok().entity(json).build();
    }

    //------------------------- projects (GET) --------------------------------//

    /**
     * @return JSON representation of a page of the projects that use this project template
     */
    @GET
    @Path("/projects")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get a list of projects that use the specified project template")
    public Response getProjects(
            @Description("The number of projects to return per page.")
            @QueryParam("rowsPerPage") String rowsPerPage,

            @Description("The page of projects that should be returned.")
            @QueryParam("pageNumber")String pageNumber,

            @Description("The field to use when sorting the projects. This would either be 'name' or 'description'.")
            @QueryParam("orderField")String orderField,

            @Description("The order to use when sorting the projects. This would either be 'asc' or 'desc'.")
            @QueryParam("sortType")String sortType,

            @Context UriInfo uriInfo)
            throws Exception {

        // The raw query map is needed because the filter keys are dynamic ("filterFields" plus one
        // "filterValue_<name>" per field), so @QueryParam cannot bind them.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        // The page size defaults to 10 when absent; Integer.valueOf throws NumberFormatException
        // on non-numeric text, so a bad value fails the request.
        int numPerPage = rowsPerPage == null ? 10 : Integer.valueOf(rowsPerPage);
        // Zero or a negative size is raised to 1, so rowsPerPage=-5 gives one project per page and
        // the page arithmetic below never multiplies by zero.
        numPerPage = (numPerPage <= 0) ? 1 : numPerPage;

        // Pages are 1-based: an absent page number becomes page 1, and 0 or below is raised to 1
        // on the next line.
        int pageNum = pageNumber == null ? 1 : Integer.valueOf(pageNumber);
        pageNum = (pageNum <=0) ? 1 : pageNum;


        // The filter carries the page number and size into the factory query; sorting and column
        // filters are added to it next.
        ProjectTemplateUsageQueryFilter queryFilter =
            new ProjectTemplateUsageQueryFilter(pageNum, numPerPage);

        if (orderField != null) {
            // Sorting is only set when orderField is given; otherwise the filter keeps whatever
            // ordering it defaults to.
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }

        // filterFields may repeat. Each name reads its value from "filterValue_" plus that name,
        // so filterFields=name&filterValue_name=foo filters the name column on "foo"; if the value
        // key is absent, getFirst yields null and null is what gets passed.
        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {

            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst(
                    "filterValue_" + filterColumnName);

                SortColumn column = SortColumn.getEnum(filterColumnName);
                queryFilter.addFilterColumn(column, filterValue);
            }
        }

        if (sortType != null) {
            // The input is upper-cased before Enum.valueOf, which matches constant names exactly
            // and throws IllegalArgumentException for an unknown name.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }

        // If the query returns more than a page's worth of rows, the value stays at MIN_VALUE,
        // which tells the renderer that the total is not known yet.
        int recordCount = Integer.MIN_VALUE;  // cause errors if they try to use it
        // Arrays.asList wraps the factory's array in a fixed-size list; the size checks below take
        // a result longer than numPerPage to mean that more rows exist beyond this page.
        List<Project> projects =
            Arrays.asList(ProjectFactory.getInstance().restoreAllForTemplateUsageWithFilter(
                                                        projectTemplate.getId(), queryFilter));

        // if we did not fill up the return list then let them know the total
        if (projects.size() < numPerPage + 1) {
            // A short result means this is the last page, so the total is all earlier full pages
            // plus this one: page 3, 10 per page and 4 rows gives 2*10+4 = 24.
            recordCount = (pageNum - 1) * numPerPage + projects.size();
        }

        // if no elements returned, but other pages have records
        if (pageNum > 1 && projects.isEmpty()) {
            // A page past the end still reports how many rows lie before it: page 5 with 10 per
            // page and no rows gives 4*10 = 40.
            recordCount = (pageNum - 1) * numPerPage;
        }

        // truncate the return list
        int endIndex = Math.min(numPerPage, projects.size());
        // This drops any rows beyond the page size, and the min keeps subList in range when fewer
        // rows came back.
        projects = projects.subList(0, endIndex);

        JSONObject json = new JSONObject();
        ProjectTemplateJSONRenderer renderer = new ProjectTemplateJSONRenderer();
        // The renderer combines the trimmed page with recordCount into the response body.
        json = renderer.getUsageRecordsJSON(projects, recordCount);

        return Response.ok().entity(json).build();
    }

    //------------------------- update (PUT) --------------------------------//

    /**
     * Updates this project template from the given JSON.
     *
     * @param json the updated project template to save.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Summary ("Update a project template")
    @Template(value="PROJECTTEMPLATE_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateProjectTemplate(JSONObject json) throws Exception {
        // A single renderer both applies the JSON to the template and renders the result, so the
        // response shows the template's state after the update.
        final ProjectTemplateJSONRenderer renderer = new ProjectTemplateJSONRenderer();
        // The changes are applied to this resource's template in place; how they are persisted
        // depends on the renderer.
        renderer.updateProjectTemplate(projectTemplate, json);

        // Rendering happens after the update, so the client gets back the values as stored, not as
        // sent.
        JSONObject object = renderer.toSimpleJSON(projectTemplate);
        return Response.ok().entity(object).build();
    }

    //------------------------- DELETE --------------------------------//

    /**
     * Deletes this project template.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a project template")
    public Response deleteProjectTemplate() throws Exception {
        // Deletion must come before the commit: delete changes the template, and the commit on the
        // current unit of work completes it before the 200 goes back.
        projectTemplate.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }

    //------------------------- properties (GET) --------------------------------//
    /**
     * Returns all properties of this project template.
     */
    @GET
    @Path("/properties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all properties on a project template")
    public Response getProjectTemplateProperties() throws JSONException, PersistenceException {

        ProjectTemplateJSONRenderer renderer =  new ProjectTemplateJSONRenderer();
        // The whole property list is rendered as one JSON array, with no paging.
        JSONArray array = renderer.propertiesToJSON(projectTemplate.getPropertyList());
        return Response.ok().entity(array).build();
    }

    //------------------------- properties (PUT) ---------------------------//
    /**
     * Creates or updates a property of this project template from the given JSON.
     *
     * @return the updated/new property
     * @throws JSONException
     * @throws PersistenceException
     */
    @PUT
    @Path("/properties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update properties on a project template")
    @Template(value="PROJECTTEMPLATE_PROPERTY_JSON_TEMPLATE")
    public Response updateProjectTemplateProperty(JSONObject json) throws JSONException, PersistenceException {

        ProjectTemplateJSONRenderer renderer =  new ProjectTemplateJSONRenderer();
        // Per the Javadoc this creates or updates the property described by the JSON, deciding
        // which from the body, and returns the affected property for rendering.
        ProjectTemplateProperty property = renderer.updatProjectTemplateProperty(projectTemplate, json);
        // Only the one property that changed is rendered, as a JSON array.
        JSONArray array =  renderer.toExtendedPropertyJSON(property);

        return Response.ok().entity(array).build();
    }
    /**
     * Removes the named property from this project template.
     */
    @DELETE
    @Path("/property/{name}")
    @Summary("Delete a specified name property on a project template")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteProjectTemplateProperty(
            @Required
            @Description("The name of the property")
            @PathParam(value = "name") String propertyName) {

        // The property is looked up by the name in the URL path, and the reply is an empty 200.
        projectTemplate.removeProperty(propertyName);
        return Response.ok().build();
    }

    //------------------------- static json objects ------------------------//

    public static final JSONObject PROJECTTEMPLATE_JSON_TEMPLATE_FOR_UPDATE;

    /**
     * Built from the same object as propCommonJson, so it holds the shared property keys plus the
     * keys added at the end of the static block.
     */
    public static final JSONObject PROJECTTEMPLATE_PROPERTY_JSON_TEMPLATE;

    static {
        // JSONObject.put declares the checked JSONException, so the block catches it and rethrows
        // it unchecked. Such a failure aborts class initialization instead of leaving the final
        // fields unset.
        try {
            // A one-element array that shows the shape of each "build-pre-process" entry in the
            // update body.
            JSONObject buildPreProcessJson = new JSONObject()
                .put("name", "The name of the Build Pre-Processing property(quiet-period, "
                        + "merge-period, label-values, stamp-values, agent-pool, shouldCleanup, "
                        + "pre-condition-script, agent-pool-prop).")
                .put("value", "The value of the Build Pre-Processing property");
            JSONArray preProcessingPropJSONArray = new JSONArray();
            preProcessingPropJSONArray.put(buildPreProcessJson);

            // These keys are shared by the property sample inside the update body and by the
            // standalone property body.
            JSONObject propCommonJson = new JSONObject()
                .put("name", "The name of the property")
                .put("label", "A label for this property shown when prompting users for value. "
                                + "(Leave blank to use the name as the Label)")
                .put("description", "The description of the property")
                .put("display-type", "The display type of the property (Text, Select, Checkbox, "
                            + "Multi-Select, Text Area, Text (secure), Integration Plugin, Agent Pool)")
                .put("required", "whether or not the value of the property is required when creating a"
                            + " project using this template.")
                .put("scripted", "whether or not the value type of the property is scripted");

            // This is a separate copy of propCommonJson, not the same object.
            JSONObject propJson = new JSONObject(propCommonJson.toString());
            // Keys added here go only into the copy, so "allowed-values" and "default-value"
            // appear in the update template's properties but not in the property template.
            propJson //for defined
                .put("allowed-values", "The values users are allowed to select for this property. "
                                + "Separate each value by entering it on its own line, if property display-type is "
                        + "Multi-Select or Select")
                .put("default-value", "The default value of this property.");

            JSONArray propsJSONArray = new JSONArray();
            propsJSONArray.put(propJson);

            // The update sample nests both arrays, so the docs show properties and pre-processing
            // entries as lists inside the template body.
            PROJECTTEMPLATE_JSON_TEMPLATE_FOR_UPDATE = new JSONObject()
                .put("name", "The name of the project template")
                .put("active", "Whether or not the project template is active.")
                .put("description", "The project template description")
                .put("build-pre-process", preProcessingPropJSONArray)
                .put("properties", propsJSONArray);

            // JSONObject.put returns the same object, so this changes propCommonJson itself. The
            // copy into propJson must happen first, or the property sample inside the update
            // template would gain all of these keys as well.
            PROJECTTEMPLATE_PROPERTY_JSON_TEMPLATE = propCommonJson
                .put("isNew", "whether or not this is a new property")
                .put("oldName", "The name of the property if this is an existing property")
                .put("pluginType", "The plugin type of the property")
                .put("valueType", "The value type of the property (scripted, defined, jobExecution)")
                .put("allowedValues", "The values users are allowed to select for this property. "
                        + "Separate each value by entering it on its own line, if property display-type is "
                        + "Multi-Select or Select")
                .put("allowedValuesScript", "The beanshell script to determine the allowed values to be selected "
                        + "from, if property display-type is Multi-Select or Select")
                .put("defaultAgentPool", "The default agent pool of the property")
                .put("defaultValueCheckbox", "The default value for the property when the property's display-type is"
                            + " Checkbox")
                .put("defaultValues", "The default value of the property.")
                .put("defaultValueText", "The default value for the property when the property's display-type is"
                            + " Text Area")
                .put("defaultValueTextArea", "The default value of the property when the property's display-type is"
                            + " Text Area")
                .put("agentPool", "The agent pool of the property")
                .put("job", "The id of the job");

        }
        catch (JSONException e) {
            // Any JSONException becomes an unchecked error while the class loads, so the class
            // cannot be used without its doc templates.
            throw new RuntimeException(e);
        }
    }
}
