/*
 * Serves the list of build process templates by overriding the parent's GET handler. It sets the
 * parent's typeFilter field to BUILD, then hands the paging, sorting and filtering work to the
 * parent, which copies that field into its query filter.
 */
package com.torrotix.ubuild.web.rest.template.process;

import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateQueryFilter;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Inherits createProcessTemplate and the "/{id}" locator; the list query is limited to build
 * templates.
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
        // This has to be set before the super call, because the parent reads typeFilter when it
        // builds the query filter. A "type" entry in filterFields still replaces this value, since
        // the parent applies filterFields after it sets the type filter.
        typeFilter = ProcessTemplateQueryFilter.TypeFilter.BUILD;
        // The parent's response is returned unchanged. Its form is paged when rowsPerPage or
        // pageNumber is present, and unpaged otherwise.
        return super.getProcessTemplates(rowsPerPage, pageNumber, orderField, sortType, uriInfo);
        
    }
    
    
}
