/*
 * Serves the /processTemplates collection over JAX-RS: a GET that lists templates with optional
 * paging, sorting and filtering, a POST that creates a template from JSON, and a sub-resource
 * locator that resolves one template by id or name. Request parameters are turned into a
 * ProcessTemplateQueryFilter, and the rows that WorkflowTemplateFactory returns are shaped into
 * JSON by ProcessTemplateJSONRenderer. The two static JSON constants are sample bodies that the
 * @Template annotations refer to by field name. The protected typeFilter field sets which kind of
 * template a listing covers unless the request gives its own "type" filter.
 */
package com.torrotix.ubuild.web.rest.template.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateQueryFilter;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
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

@Path("/processTemplates")
@Summary("Resources for working with process templates.")
public class ProcessTemplateCollectionResource {
    /**
     * The JSON for creating a process template.
     */
    public static final JSONObject PROCESS_TEMPLATE_JSON_FOR_CREATE;
    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, so it is wrapped here; a failure would abort class initialization.
        try {
            PROCESS_TEMPLATE_JSON_FOR_CREATE = new JSONObject()
                .put("name", "The name of the process template")
                .put("active", "Whether or not the process template is active.")
                .put("description", "The process template description")
                .put("artifact-set-configuration", RESTDocConstants.ARTIFACT_SETS_JSON)
                .put("properties", RESTDocConstants.PROPERTIES_JSON)
                .put("teams", RESTDocConstants.TEAMS_JSON);
                
        } catch (JSONException e) {
            // Rethrown unchecked so that the final field is never left unassigned.
            throw new RuntimeException(e);
        }
    }

    public static final JSONArray PROCESS_TEMPLATE_JSON;
    static {
        PROCESS_TEMPLATE_JSON = new JSONArray().put(
                ProcessTemplateResource.PROCESS_TEMPLATE_JSON_TEMPLATE);
    }

    /**
     * The kind of template the list query is limited to; a "type" filter field overrides it.
     */
    protected ProcessTemplateQueryFilter.TypeFilter typeFilter = ProcessTemplateQueryFilter.TypeFilter.ANY;
    
    /**
     * Get a list of all process templates. Filter columns are taken from the "filterFields"
     * query parameters; each corresponds to a "filterValue_" query parameter.
     * 
     * @return The JSON for the returned process templates, or an error will be returned to the
     *      requester.
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all process templates")
    @Description("Return a JSON representation of all process templates.")
    @Template("PROCESS_TEMPLATE_JSON")
    public Response getProcessTemplates(
            @Description("The number of process templates to return per page.")
            @QueryParam("rowsPerPage")
            String rowsPerPage,
            @Description("The page of process templates that should be returned.")
            @QueryParam("pageNumber")
            String pageNumber,
            @Description("The field to use when sorting the process templates. This would either " +
            		"be 'name' or 'description'.")
            @QueryParam("orderField")
            String orderField,
            @Description("The order to use when sorting the process templates. This would either "
                        + "be 'asc' or 'desc'.")
            @QueryParam("sortType")
            String sortType,
            @Context UriInfo uriInfo)
            throws Exception {
        
        // The raw map is needed because the "filterFields" values and their matching
        // "filterValue_<name>" keys are only known at run time and cannot be bound with
        // @QueryParam.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        
        // Paging mode is on when either paging parameter is non-blank; it sets the default page
        // size here and picks the response shape further down.
        boolean pagingResponseRequested =
                StringUtils.isNotBlank(pageNumber) || StringUtils.isNotBlank(rowsPerPage);
        
        // Example: rowsPerPage="10" gives 10; pageNumber="2" with rowsPerPage="-5" gives the
        // default 25, because the negative value is replaced; with no paging parameters at all the
        // size is -1, which is handed to the filter as it is. Non-numeric text makes
        // Integer.valueOf throw NumberFormatException out of this method.
        int defaultNumPerPage = pagingResponseRequested ? 25 : -1;
        int numPerPage = StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage);
        numPerPage = (numPerPage < 0) ? defaultNumPerPage : numPerPage;
        // A missing page number means page 1, and zero or negative page numbers are also raised to
        // 1.
        int pageNum = pageNumber == null ? 1 : Integer.valueOf(pageNumber);
        pageNum = pageNum <= 0 ? 1 : pageNum;
        
        ProcessTemplateQueryFilter queryFilter =
                new ProcessTemplateQueryFilter(pageNum, numPerPage);
        // The default type goes on first so that a "type" entry in filterFields, handled below,
        // can replace it.
        queryFilter.setTypeFilter(typeFilter);
        
        if (orderField != null) {
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }
        
        // Example: ?filterFields=name&filterValue_name=foo adds the column
        // SortColumn.getEnum("name") with value "foo". A field with no matching filterValue_
        // parameter passes null as its value.
        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                
                // "type" is not a column; its value must exactly name a TypeFilter constant, or
                // Enum.valueOf throws (IllegalArgumentException for unknown text,
                // NullPointerException for null).
                if ("type".equals(filterColumnName)) {
                    ProcessTemplateQueryFilter.TypeFilter type =
                            ProcessTemplateQueryFilter.TypeFilter.valueOf(filterValue);
                    queryFilter.setTypeFilter(type);
                }
                else {
                    SortColumn column = SortColumn.getEnum(filterColumnName);
                    queryFilter.addFilterColumn(column, filterValue);
                }
            }
        }
        
        if (sortType != null) {
            // Upper-casing lets "asc" or "desc" in any case match a constant name; text matching
            // no constant makes valueOf throw IllegalArgumentException.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }
        
        // Integer.MIN_VALUE marks the total as unknown, and getRecordsJSON then leaves out
        // "totalRecords".
        int recordCount = Integer.MIN_VALUE;
        List<WorkflowTemplate> templateList =
                WorkflowTemplateFactory.getInstance().restoreWithFilter(queryFilter);
        // A result no longer than the page size means this page is the last, so the total is the
        // rows on earlier pages plus these. Example: pageNum=3, numPerPage=25, 10 rows gives
        // 2*25+10 = 60. With 26 rows the total stays unknown.
        if (templateList.size() < numPerPage + 1) {
            recordCount = (pageNum - 1) * numPerPage + templateList.size();
        }
        // A page past the end returns no rows, and the count becomes the rows on earlier pages.
        // Example: pageNum=5, numPerPage=25 gives 100.
        if ((pageNum > 1) && (templateList.isEmpty())) {
            recordCount = (pageNum - 1) * numPerPage;
        }

        if (pagingResponseRequested) {
            // Cuts the list to at most one page, so any row beyond numPerPage is dropped. Example:
            // 26 rows with numPerPage=25 keeps the first 25.
            int endIndex = Math.min(numPerPage, templateList.size());
            templateList = templateList.subList(0, endIndex);
        }
        
        ProcessTemplateJSONRenderer renderer = new ProcessTemplateJSONRenderer();
        Object json;
        // Paged requests get an object with "records" in extended form (with per-template security
        // flags) and, when known, "totalRecords"; unpaged requests get a bare array in simple
        // form.
        if (pagingResponseRequested) {
            json = renderer.getRecordsJSON(templateList, recordCount);
        }
        else {
            json = renderer.processTemplateListToJSON(templateList);
        }
        
        return Response.ok().entity(json).build();
    }
    
    
    

    /**
     * Create a new process template.
     * 
     * @return The JSON for the new process template, or an error will be returned to the requester
     * @throws Exception
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Create a process template")
    @com.torrotix.ubuild.web.wadl.annotation.Template("PROCESS_TEMPLATE_JSON_FOR_CREATE")
    public Response createProcessTemplate(
            @Context
            UriInfo uriInfo,
            JSONObject json)
            throws Exception {
        
        ProcessTemplateJSONRenderer renderer = new ProcessTemplateJSONRenderer();
        // The renderer parses the body, stores the new template together with a new workflow
        // definition, and commits the current unit of work before returning.
        WorkflowTemplate processTemplate = renderer.createProcessTemplate(json);
        
        // The Location header is the base URI plus this class's "/processTemplates" path plus
        // getProcessTemplate's "/{id}" template filled with the new id.
        URI uri =
            uriInfo.getBaseUriBuilder()
            .path(ProcessTemplateCollectionResource.class)
            .path(ProcessTemplateCollectionResource.class, "getProcessTemplate")
            .build(new Object[]{processTemplate.getId()});
        
        // The response body uses the simple form, which has no security block.
        JSONObject object = renderer.toSimpleJSON(processTemplate);

        return Response.created(uri).entity(object).build();
    }
    
    
    
    
    /**
     * Gets a process template. {@link ProcessTemplateResource}
     * 
     * @param processTemplateId The identifier of the process template. This can be an ID
     *      or a name.
     *      
     * @return The process template
     */
    @Path("/{id}")
    @Summary("Get information about the specified process template")
    @Description("Returns a JSON representation of a process template.")
    public ProcessTemplateResource getProcessTemplate(
            @Required
            @Description("The identifier to use when looking up a process template. " +
                        "This can be the name or ID of the process template")
            @PathParam("id")
            String processTemplateId) {
        
        // With no @GET or other method annotation, this is a JAX-RS sub-resource locator, so the
        // returned ProcessTemplateResource handles every request under /processTemplates/{id}. A
        // lookup that finds nothing is reported as 404 with a translated message.
        WorkflowTemplate processTemplate = findProcessTemplate(processTemplateId);
        if (processTemplate == null) {
            String message =
                TranslateMessage.translate("ProcessTemplateNotFoundForError", processTemplateId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        return new ProcessTemplateResource(processTemplate);
    }
    
    
    
    
    
    /**
     * Find the process template based on the identifier. That identifier can be
     * the process template name or an ID.
     * 
     * @param processTemplateIdentifier The process template identifier
     * @return The process template, which can be null
     */
    WorkflowTemplate findProcessTemplate(
            String processTemplateIdentifier) {
        
        // Returns null when the lookup finds nothing; a PersistenceException is reported as a 500
        // with a translated message that does not include the exception text.
        WorkflowTemplate processTemplate = null;
        try {
            WorkflowTemplateFactory factory = WorkflowTemplateFactory.getInstance();
            // A non-null id from RestUtils.toId selects lookup by id; otherwise the whole
            // identifier is looked up as a template name.
            Long processTemplateId = new RestUtils().toId(processTemplateIdentifier);
            if (processTemplateId != null) {
                processTemplate = factory.restore(processTemplateId);
            }
            else {
                processTemplate = factory.restoreForName(processTemplateIdentifier);
            }
        } catch (PersistenceException e) {
            String message =
                TranslateMessage.translate("ProcessTemplateRestorationError");
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return processTemplate;
    }
}
