/*
 * Exposes one process template (a WorkflowTemplate) as a REST resource. GET renders it to JSON.
 * PUT applies a JSON body and renders the result. DELETE removes it and commits the current
 * UnitOfWork, and /workflow hands off to a WorkflowResource for its workflow definition. The
 * /processes endpoint pages through the workflows that use the template: it builds a usage query
 * filter from query parameters and passes the trimmed list and a derived record count to
 * ProcessTemplateJSONRenderer. The static JSON objects describe request and response shapes, and
 * the @Template annotations refer to them by field name.
 */
package com.torrotix.ubuild.web.rest.template.process;

import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.rest.workflow.WorkflowResource;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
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

public class ProcessTemplateResource {
    /**
     * Field descriptions for the PUT body; each value is either plain descriptive text or a shared
     * nested template from RESTDocConstants.
     */
    public static final JSONObject PROCESS_TEMPLATE_JSON_FOR_UPDATE;
    
    static {
        try {
    PROCESS_TEMPLATE_JSON_FOR_UPDATE = new JSONObject()
                .put("name", "The name of the process template")
                .put("type", "The type of the process template (Build or Secondary)")
                .put("description",  "The process template description")
                .put("active", "Whether or not the process template is active.")
                .put("properties", RESTDocConstants.PROPERTIES_JSON)
                .put("artifact-set-configuration", RESTDocConstants.ARTIFACT_SETS_JSON);
        } catch (JSONException e) {
            // Rethrowing unchecked makes class initialization fail outright instead of leaving the
            // final field unset.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Response shape for GET: every field of the update template plus id and location.
     */
    public static final JSONObject PROCESS_TEMPLATE_JSON_TEMPLATE;
    
    static {
        try {
            PROCESS_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                    .put("id", "The ID of the process template")
                    .put("location",
                            "The URL that can be used to get the JSON representation of the process template");
            // This block must stay below the one that builds PROCESS_TEMPLATE_JSON_FOR_UPDATE,
            // because static initializers run in textual order and this loop reads that object's
            // keys.
            JSONArray keyNames = ProcessTemplateResource.PROCESS_TEMPLATE_JSON_FOR_UPDATE.names();
            // Copies every key of the update template, so the GET shape gains any field added to
            // the update shape without further edits here.
            for (int i = 0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                PROCESS_TEMPLATE_JSON_TEMPLATE.put(key, ProcessTemplateResource.PROCESS_TEMPLATE_JSON_FOR_UPDATE
                        .get(key));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Usage response shape: an array whose single element describes one process that uses the
     * template.
     */
    public static final JSONArray PROCESS_TEMPLATE_USAGE_JSON_TEMPLATE;
    
    static {
        try {
            JSONObject processUsingTemplateJSON = new JSONObject()
                    .put("id", "The ID of the process using this process template")
                    .put("name", "The name of the process using this process template")
                    .put("description", "The description of the process using this process template")
                    .put("active", "Whether or not the process using this process template is active");

            PROCESS_TEMPLATE_USAGE_JSON_TEMPLATE = new JSONArray()
                    .put(processUsingTemplateJSON);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The template that every endpoint of this instance reads, updates or deletes.
     */
    private final WorkflowTemplate processTemplate;
    
    public ProcessTemplateResource(WorkflowTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a process template")
    @Description("Return a JSON representation of a process template")
    @Template("PROCESS_TEMPLATE_JSON_TEMPLATE")
    public Response getProcessTemplate() throws Exception {
        ProcessTemplateJSONRenderer jsonRenderer = new ProcessTemplateJSONRenderer();
        JSONObject json = jsonRenderer.toSimpleJSON(this.processTemplate);
        return Response.ok().entity(json).build();
    }
    
    @GET
    @Path("/processes")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get a list of processes that use the specified process template")
    @Template("PROCESS_TEMPLATE_USAGE_JSON_TEMPLATE")
    public Response getProcesses(
            @Description("The number of process templates to return per page.") @QueryParam("rowsPerPage") String rowsPerPage,
            @Description("The page of process templates that should be returned.") @QueryParam("pageNumber") String pageNumber,
            @Description("The field to use when sorting the process templates. This would either be 'name' or 'description'.") @QueryParam("orderField") String orderField,
            @Description("The order to use when sorting the process templates. This would either be 'asc' or 'desc'.") @QueryParam("sortType") String sortType,
            @Context UriInfo uriInfo) throws Exception {
        // Paging values are read from the raw query map instead of the bound rowsPerPage and
        // pageNumber parameters; both come from the same query string.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String numPerPageStr = queryParams.getFirst("rowsPerPage");
        String pageNumStr = queryParams.getFirst("pageNumber");

        // Absent rowsPerPage defaults to 10, and zero or negative becomes 1; non-numeric text
        // makes Integer.valueOf throw NumberFormatException.
        int numPerPage = (numPerPageStr == null) ? 10 : Integer.valueOf(numPerPageStr);
        numPerPage = (numPerPage <= 0) ? 1 : numPerPage;

        // Pages are 1-based; an absent, zero or negative page number means page 1.
        int pageNum = (pageNumStr == null) ? 1 : Integer.valueOf(pageNumStr);
        pageNum = (pageNum <= 0) ? 1 : pageNum;
        
        ProcessTemplateUsageQueryFilter queryFilter = new ProcessTemplateUsageQueryFilter(pageNum, numPerPage);
        
        // A sort column is set only when orderField is present.
        if (orderField != null) {
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }
        
        // filterFields may repeat, and each name pairs with a filterValue_<name> parameter. For
        // example, filterFields=name&filterValue_name=nightly adds a name filter with value
        // nightly. A missing value parameter passes null to addFilterColumn.
        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                SortColumn column = SortColumn.getEnum(filterColumnName);
                
                queryFilter.addFilterColumn(column, filterValue);
            }
        }
        
        if (sortType != null) {
            // Upper-casing makes the match case-insensitive; text that names no SortTypeFilter
            // constant makes valueOf throw IllegalArgumentException.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }

        // Integer.MIN_VALUE marks an unknown total and reaches the renderer unchanged when neither
        // branch below sets a count.
        int recordCount = Integer.MIN_VALUE;
        List<Workflow> workflows = Arrays.asList(WorkflowFactory.getInstance().
            restoreAllForTemplateUsageWithFilter(this.processTemplate.getId(), queryFilter));
       
        // A result of at most numPerPage rows is treated as the last page, so the total is the
        // rows on earlier pages plus the rows here. For example, page 3 at 10 per page with 4 rows
        // gives 20 + 4 = 24. A result of numPerPage + 1 or more rows leaves the total unknown.
        if (workflows.size() < numPerPage + 1) {
            recordCount = ((pageNum - 1) * numPerPage) + workflows.size();
        }
        
        /* If the user enters pageNum > 1 and there are no workflows for that page
         * and there could be fewer pages... then adjust the record count.
         * Just one page should do it.  If there were more, we would go back 
         * another page..
         */
        if (pageNum > 1 && workflows.isEmpty()) {
            recordCount = ((pageNum - 1) * numPerPage);
        }
        
        // Trims the list to one page; any rows past numPerPage served only to decide the record
        // count above.
        int endIndex = Math.min(numPerPage, workflows.size());

        workflows =  workflows.subList(0, endIndex);
        
        JSONObject json = new JSONObject();
        ProcessTemplateJSONRenderer renderer = new ProcessTemplateJSONRenderer();
        json = renderer.getUsageRecordsJSON(workflows, recordCount);
        
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a process template")
    @Template("PROCESS_TEMPLATE_JSON_FOR_UPDATE")
    public Response updateProcessTemplate(JSONObject json) throws Exception {
        ProcessTemplateJSONRenderer renderer = new ProcessTemplateJSONRenderer();
        renderer.updateProcessTemplate(this.processTemplate, json);
        // The response is rendered from the same template object that was passed to the update
        // call.
        JSONObject object = renderer.toSimpleJSON(this.processTemplate);
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a process template")
    public Response deleteProcessTemplate() throws Exception {
        this.processTemplate.delete();
        // Commits the current UnitOfWork so the deletion is persisted before the 200 response is
        // returned.
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
    
    /**
     * Sub-resource locator: requests under /workflow go to a WorkflowResource built from this
     * template's workflow definition.
     */
    @Path("/workflow")
    public WorkflowResource getWorkflowDefinitions() {
        return new WorkflowResource(this.processTemplate.getWorkflowDefinition());
    }
}
