/*
 * Serves the /templates collection of project templates. GET returns either every match as a plain
 * list or, when a page number or page size is given, one page plus a record count. POST builds a
 * template from a JSON body and answers 201 Created with its URL. The /{id} locator resolves a
 * template by ID or name through findProjectTemplate, which also runs the view permission check,
 * and hands the template to a ProjectTemplateResource. The static object documents the POST body
 * for the @Template annotation.
 */
package com.torrotix.ubuild.web.rest.template.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateQueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/templates")
@Summary("Resources for working with project templates.")
public class ProjectTemplateCollectionResource {
    /**
     * Describes the POST body; each nested array holds one example element for pre-processing
     * properties, properties or team assignments.
     */
    public static final JSONObject PROJECTTEMPLATE_JSON_TEMPLATE_FOR_CREATE;
    
    static {
        try{    
            JSONObject buildPreProcessJson = new JSONObject()
                        .put("name", "The name of the Build Pre-Processing property(quiet-period, merge-period, label-values, stamp-values, agent-pool, shouldCleanup, pre-condition-script, agent-pool-prop).")
                        .put("value", "The value of the Build Pre-Processing property");
            
            JSONArray preProcessingPropJSONArray = new JSONArray();
            preProcessingPropJSONArray.put(buildPreProcessJson);
            
            JSONObject teamJson = new JSONObject()
            .put("teamId", "The id of the team")
            .put("resourceRoleId", "The id of the resource role");
    
            JSONArray teamsJSONArray = new JSONArray();
            teamsJSONArray.put(teamJson);
        
            JSONObject propJson = new JSONObject()
                        .put("name", "The name of the property")
                        .put("label", "A label for this property shown when prompting users for value. (Leave blank to use the Name as the Label)")
                        .put("description", "The description of the property")
                        .put("display-type", "The display type of the property(Text, Select, Checkbox, Multi-Select, Text Area, Text (secure), Integration Plugin, Agent Pool)")
                        .put("required", "whether or not the value of the property is required when creating a project using this template.")
                        .put("scripted", "whether or not the value type of the property is scripted")
                        .put("allowed-values", "The values users are allowed to select for this property. Separate each value by entering it on its own line, if property display-type is Multi-Select or Select")
                        .put("default-value", "The default value of this property.");
            
            JSONArray propsJSONArray = new JSONArray();
            propsJSONArray.put(propJson);
            
            PROJECTTEMPLATE_JSON_TEMPLATE_FOR_CREATE = new JSONObject()
                    .put("name", "The name of the project template")
                    .put("active", "Whether or not the project template is active.")
                    .put("description", "The project template description")
                    .put("build-pre-process", preProcessingPropJSONArray)
                    .put("properties", propsJSONArray)
                    .put("teams", teamsJSONArray);
        }
        catch ( JSONException e ) {
            // Rethrowing unchecked makes class initialization fail instead of leaving the template
            // field unset.
            throw new RuntimeException( e );
        }
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all project templates")
    @Description("Return a JSON representation of all project templates.")
    public Response getProjectTemplates(
            @Description("The number of project templates to return per page.") @QueryParam("rowsPerPage") String rowsPerPage,
            @Description("The page of project templates that should be returned.") @QueryParam("pageNumber") String pageNumber,
            @Description("The field to use when sorting the project templates. This would either be 'name' or 'description'.") @QueryParam("orderField") String orderField,
            @Description("The order to use when sorting the project templates. This would either be 'asc' or 'desc'.") @QueryParam("sortType") String sortType,
            @Context UriInfo uriInfo) throws Exception {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // Paging mode is on when either parameter is non-blank; with neither, the full filtered
        // list is returned as a plain JSON list.
        boolean pagingResponseRequested = StringUtils.isNotBlank(pageNumber) || StringUtils.isNotBlank(rowsPerPage);
        // -1 rows per page marks non-paged mode; paged requests default to 25 rows.
        int defaultNumPerPage = pagingResponseRequested ? 25 : -1;
        int numPerPage = StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage);
        // Negative sizes fall back to the default, but 0 is kept, so rowsPerPage=0 in paged mode
        // yields an empty page.
        numPerPage = (numPerPage < 0) ? defaultNumPerPage : numPerPage;
        // An absent, zero or negative page number becomes page 1.
        int pageNum = (pageNumber == null) ? 1 : Integer.valueOf(pageNumber);
        pageNum = (pageNum <= 0) ? 1 : pageNum;
        
        // In non-paged mode the filter receives -1 as its rows-per-page value.
        ProjectTemplateQueryFilter queryFilter = new ProjectTemplateQueryFilter(pageNum, numPerPage);
        
        if (orderField != null) {
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }
        
        // Each filterFields name pairs with a filterValue_<name> parameter; a missing value
        // parameter passes null to addFilterColumn.
        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                SortColumn column = SortColumn.getEnum(filterColumnName);
                
                queryFilter.addFilterColumn(column, filterValue);
            }
        }
        
        if (sortType != null) {
            // Upper-casing makes asc, ASC and Asc equivalent; text naming no SortTypeFilter
            // constant makes valueOf throw IllegalArgumentException.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }
        
        // MIN_VALUE marks an unknown total. In non-paged mode numPerPage is -1, so the size check
        // below never holds, and the count is not rendered in that mode anyway.
        int recordCount = Integer.MIN_VALUE;
        List<ProjectTemplate> projectTemplateList = Arrays.asList(
            ProjectTemplateFactory.getInstance().restoreWithFilter(queryFilter));
       
        // A result of at most one page is treated as the last page. For example, page 2 at 25 per
        // page returning 7 rows gives 25 + 7 = 32, while 26 or more rows leave the total unknown.
        if (projectTemplateList.size() < numPerPage + 1) {
            recordCount = ((pageNum - 1) * numPerPage) + projectTemplateList.size();
        }
        
        // If the user enters pageNum > 1 and there are no project templates for that page
        // and there could be fewer pages... then adjust the record count.
        // Just one page should do it.  If there were more, we would go back 
        // another page...
        if (pageNum > 1 && projectTemplateList.isEmpty()) {
            recordCount = ((pageNum - 1) * numPerPage);
        }

        // Only paged responses are trimmed to numPerPage; the non-paged list is returned whole.
        if (pagingResponseRequested) {
            int endIndex = Math.min(numPerPage, projectTemplateList.size());
            projectTemplateList = projectTemplateList.subList(0, endIndex);
        }
        
        // Use a JSON renderer to go from list of project templates to JSON
        ProjectTemplateJSONRenderer renderer = new ProjectTemplateJSONRenderer();
        Object json = null;
        // The response shape depends on mode: a records object with a count when paging was
        // requested, otherwise a bare list.
        if (pagingResponseRequested) {
            json = renderer.getRecordsJSON(projectTemplateList, recordCount);
        }
        else {
            json = renderer.projectTemplateListToJSON(projectTemplateList);
        }
        
        return Response.ok().entity(json).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Create a project template")
    @Template("PROJECTTEMPLATE_JSON_TEMPLATE_FOR_CREATE")
    public Response createProjectTemplate(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        ProjectTemplateJSONRenderer renderer = new ProjectTemplateJSONRenderer();
        ProjectTemplate projectTemplate = renderer.createProjectTemplate(json);
        
        // The Location URI joins this class's /templates path with getProjectTemplate's /{id}
        // template, so a new template with ID 42 gets <base>/templates/42.
        URI uri = uriInfo.getBaseUriBuilder().path(ProjectTemplateCollectionResource.class).
                path(ProjectTemplateCollectionResource.class, "getProjectTemplate").build(projectTemplate.getId());
        JSONObject object = renderer.toSimpleJSON(projectTemplate);
        
        // 201 Created carries that Location header and the new template's simple JSON.
        return Response.created(uri).entity(object).build();
    }
    
    /**
     * Sub-resource locator with no HTTP method annotation: further handling of /templates/{id}
     * goes to the returned ProjectTemplateResource.
     */
    @Path("/{id}")
    @Summary("Get information about the specified project template")
    @Description("Returns a JSON representation of a project template.")
    public ProjectTemplateResource getProjectTemplate(
            @Required @Description("The identifier to use when looking up a project template. " +
                    "This can be the name or ID of the project template")
            @PathParam("id") String projectTemplateId) {
        
        ProjectTemplate projectTemplate = findProjectTemplate(projectTemplateId);
        // A template found by neither ID nor name is reported as NOT_FOUND, with a translated
        // message that includes the identifier as given.
        if (projectTemplate == null) {
            String message = TranslateMessage.translate("ProjectTemplateNotFoundForError", projectTemplateId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        
        ProjectTemplateResource resource = new ProjectTemplateResource(projectTemplate);

        return resource;
    }
    
    /**
     * Returns null when nothing matches; the permission check runs only on a template that was
     * found.
     */
    ProjectTemplate findProjectTemplate(String projectTemplateIdentifier) {
        ProjectTemplate projectTemplate = null;
        RestUtils utils = new RestUtils();
        // An identifier that RestUtils.toId turns into an ID is looked up only by that ID;
        // otherwise the raw text is used as a template name.
        Long projectTemplateId = utils.toId(projectTemplateIdentifier);
        try {
            if (projectTemplateId != null) {
                projectTemplate = ProjectTemplateFactory.getInstance().restore(projectTemplateId);
                if (projectTemplate != null) {
                    // Both lookup paths run the same PROJECT_TEMPLATE_VIEW check after restoring.
                    Authority.getInstance().assertPermission(
                            projectTemplate, UBuildAction.PROJECT_TEMPLATE_VIEW);
                }
            } else {
                projectTemplate = ProjectTemplateFactory.getInstance().restoreForName(projectTemplateIdentifier);
                if (projectTemplate != null) {
                    Authority.getInstance().assertPermission(
                            projectTemplate, UBuildAction.PROJECT_TEMPLATE_VIEW);
                }
            }
        } catch (PersistenceException e) {
            // Only PersistenceException is mapped here, to INTERNAL_SERVER_ERROR with a translated
            // message; other exceptions propagate unchanged.
            String message = TranslateMessage.translate("ProjectTemplateRestorationError", projectTemplateIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }

        return projectTemplate;
    }
    
}
