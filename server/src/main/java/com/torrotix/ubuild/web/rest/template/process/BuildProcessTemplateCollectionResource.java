package com.torrotix.ubuild.web.rest.template.process;

import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Inherits createProcessTemplate and the "/{id}" locator; only the list query is replaced here,
 * and it is limited to build templates.
 */
@Path("/buildProcessTemplates")
@Summary("Resources for working with build process templates.")
public class BuildProcessTemplateCollectionResource extends
        ProcessTemplateCollectionResource {
    
    
    /**
     * Get a list of all build process templates.
     * 
     * @return The JSON for the returned process templates, or an error will be returned to the
     *      requester.
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all build process templates")
    @Description("Return a JSON representation of all build process templates.")
    @Template("PROCESS_TEMPLATE_JSON")
    @Override
    public Response getProcessTemplates(
            @Description("The number of build process templates to return per page.")
            @QueryParam("rowsPerPage")
            String rowsPerPage,
            @Description("The page of build process templates that should be returned.")
            @QueryParam("pageNumber")
            String pageNumber,
            @Description("The field to use when sorting the build process templates. " +
                    "This would either be 'name' or 'description'.")
            @QueryParam("orderField")
            String orderField,
            @Description("The order to use when sorting the build process templates. " +
            		"This would either be 'asc' or 'desc'.")
            @QueryParam("sortType")
            String sortType,
            @Context
            UriInfo uriInfo)
            throws Exception {
        // The result of this call is not used.
        uriInfo.getQueryParameters();
        
        // Supplying either paging parameter switches the response to the paged shape, with records
        // and totalRecords.
        boolean pagingResponseRequested =
                StringUtils.isNotBlank(pageNumber) || StringUtils.isNotBlank(rowsPerPage);
        
        // Every build template is loaded; rowsPerPage, pageNumber, orderField and sortType do not
        // narrow or reorder the list.
        WorkflowTemplate[] templates =
                WorkflowTemplateFactory.getInstance().restoreAllBuildProcessTemplates();
        List<WorkflowTemplate> templateList = new ArrayList<WorkflowTemplate>();
        Collections.addAll(templateList, templates);
        
        // The list is never cut, so the total is simply its size, e.g. 40 templates gives
        // totalRecords 40.
        int recordCount = templateList.size();
        ProcessTemplateJSONRenderer renderer = new ProcessTemplateJSONRenderer();
        Object json;
        if (pagingResponseRequested) {
            json = renderer.getRecordsJSON(templateList, recordCount);
        }
        else {
            json = renderer.processTemplateListToJSON(templateList);
        }
        
        return Response.ok().entity(json).build();
        
    }
    
    
}
