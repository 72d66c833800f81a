/*
 * Handles the /sourceTemplates collection over JAX-RS. A GET lists source config templates, either
 * all at once or as one filtered, sorted page with a record count. A POST builds a template from
 * JSON and answers 201 Created with a Location URI. The /{id} locator resolves an identifier to a
 * template, by numeric id or else by name, and hands it to SourceConfigTemplateResource for the
 * rest of the path. A static block builds the two JSON samples that the @Template annotations
 * name, deriving the read sample from the create sample.
 */
package com.torrotix.ubuild.web.rest.template.sourceconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateQueryFilter;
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

/**
 * This is a root resource: every method below is relative to /sourceTemplates under the
 * application's base URI.
 */
@Path("/sourceTemplates")
@Summary("Resources for working with source config templates.")
public class SourceConfigTemplateCollectionResource {
    public static final JSONObject SOURCE_CONFIG_TEMPLATE_JSON_FOR_CREATE;

    /**
     * This sample documents the list GET and holds the create keys except "teams", plus "id" and
     * "location".
     */
    public static final JSONObject SOURCE_CONFIG_TEMPLATE_JSON;

    static {
        // A JSONException here is wrapped unchecked, which fails class initialization and leaves
        // no sample half built.
        try {
            //////// Json Representations
            // JSON objects used to template the json used in put and post operations for the REST docs
            SOURCE_CONFIG_TEMPLATE_JSON_FOR_CREATE = new JSONObject()
                .put("plugin", "The Plug-in ID of Source Plug-in")
                .put("name", "The name of the" + "source config template")
                .put("description", "The source config template description")
                .put("work-dir-script", "The id of working directory script")
                .put("plugin-properties", RESTDocConstants.PROPERTIES_JSON)
                .put("properties", RESTDocConstants.PROPERTIES_JSON)
                .put("teams", RESTDocConstants.TEAMS_JSON);

            // the retrieve representation also carries the id and location
            SOURCE_CONFIG_TEMPLATE_JSON = new JSONObject()
                .put("id", "The ID of the source config template");

            // now add the key/values shared with the create representation, except teams
            JSONArray keyNames = SOURCE_CONFIG_TEMPLATE_JSON_FOR_CREATE.names();
            // The loop walks every create key so that a key added to the create sample also shows
            // up in the read sample.
            for (int i = 0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                // "teams" is the one key left out, so the read sample documents no team list.
                if (!"teams".equals(key)) {
                    SOURCE_CONFIG_TEMPLATE_JSON.put(key, SOURCE_CONFIG_TEMPLATE_JSON_FOR_CREATE.get(key));
                }
            }

            // "location" is added last, after the shared keys, since only the read representation
            // carries it.
            SOURCE_CONFIG_TEMPLATE_JSON.put("location", "The URL that can be used to get the JSON representation " 
                + "of the source config template");
        }
        catch (JSONException e) {
            // JSONException is checked and cannot escape a static initializer, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieve a summary of the source config templates in the system.
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Template(value = "SOURCE_CONFIG_TEMPLATE_JSON")
    @Summary("Get information about all source config templates")
    @Description("Return a JSON representation of all source config templates.")
    public Response getSourceConfigTemplates(
            @Description("The number of source config templates to return per page.")
            @QueryParam("rowsPerPage") String rowsPerPage,

            @Description("The page of source config templates that should be returned.")
            @QueryParam("pageNumber") String pageNumber,

            @Description("The field to use when sorting the source config templates. This would either be 'name' or "
                + "'description'.")
            @QueryParam("orderField") String orderField,

            @Description("The order to use when sorting the source config templates. This would either be 'asc' or "
                + "'desc'.")
            @QueryParam("sortType") String sortType,

            @Context UriInfo uriInfo)
        throws Exception {

        // The raw query map is needed because the filter parameter names are built at runtime from
        // filterFields.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        // if they passed either a page number or a page size then they want paging
        // otherwise just return all the records
        boolean pagingResponseRequested = StringUtils.isNotBlank(pageNumber) ||
            StringUtils.isNotBlank(rowsPerPage);

        // if they did not pass in page size and they want paging return 25
        int defaultNumPerPage = pagingResponseRequested ? 25 : -1;
        // A blank rowsPerPage takes the default: sending only pageNumber=2 gives 25 per page, and
        // sending neither gives -1, which marks the unpaged case.
        int numPerPage = StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage);
        // A negative size falls back to the default. rowsPerPage=-3 counts as a paging request, so
        // it becomes 25; zero is kept as given.
        numPerPage = (numPerPage < 0) ? defaultNumPerPage : numPerPage;

        // Pages are 1-based, so a missing page number means page 1, and the next line raises 0 or
        // below to 1.
        int pageNum = pageNumber == null ? 1 : Integer.valueOf(pageNumber);
        pageNum = (pageNum <= 0) ? 1 : pageNum;

        // In the unpaged case the filter gets -1 as its page size, and the response skips
        // truncation and counting.
        SourceConfigTemplateQueryFilter queryFilter =
            new SourceConfigTemplateQueryFilter(pageNum, numPerPage);

        if (orderField != null) {
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }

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
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }

        int recordCount = Integer.MIN_VALUE; // cause errors if they try to use it
        // The factory applies the page, sort and column filters carried by queryFilter and returns
        // a list.
        List<SourceConfigTemplate> templateList = SourceConfigTemplateFactory.getInstance().restoreWithFilter(queryFilter);

        // if we did not fill up the return list then let them know the total
        if (templateList.size() < (numPerPage + 1)) {
            // A short result marks the last page: page 2 at 25 per page with 7 rows gives 25+7 =
            // 32. With numPerPage at -1 the test is size < 0, which never holds, so the count
            // stays at MIN_VALUE.
            recordCount = ((pageNum - 1) * numPerPage) + templateList.size();
        }

        // if no elements returned, but other pages have records
        if (pageNum > 1 && templateList.isEmpty()) {
            // An empty page beyond the data still reports the rows before it: page 4 at 25 per
            // page gives 3*25 = 75.
            recordCount = (pageNum - 1) * numPerPage;
        }

        // if paging wanted then trim list down else return all
        if (pagingResponseRequested) {
            // truncate the return list
            int endIndex = Math.min(numPerPage, templateList.size());
            // Any rows past the page size are cut off; the min keeps subList within bounds for
            // short results.
            templateList = templateList.subList(0, endIndex);
        }

        SourceConfigTemplateJSONRenderer renderer = new SourceConfigTemplateJSONRenderer();
        // The response body comes in two shapes, so the type is Object: an envelope with a record
        // count when paging, or a plain list otherwise.
        Object json = null;

        if (pagingResponseRequested) {
            // recordCount goes out only with paged responses; in the unpaged case it stays
            // MIN_VALUE and is never rendered.
            json = renderer.getRecordsJSON(templateList, recordCount);
        } else {
            json = renderer.sourceConfigTemplateListToJSON(templateList);
        }
        return Response.ok().entity(json).build();
    }
    /**
     * Create a source config template.
     *
     * @param uriInfo injected to determine the URL of the created resource
     * @param json The JSON that represents the SourceConfigTemplate
     * @throws Exception
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Create a source config template")
    @Template(value = "SOURCE_CONFIG_TEMPLATE_JSON_FOR_CREATE")
    public Response createSourceConfigTemplate(@Context UriInfo uriInfo, JSONObject json)
        throws Exception {
        SourceConfigTemplateJSONRenderer renderer =
            new SourceConfigTemplateJSONRenderer();
        // The renderer builds the new template from the request JSON and returns it with its id
        // already set, which the URI below needs.
        SourceConfigTemplate sourceConfigTemplate = renderer.createSourceConfigTemplate(json);

        // The Location header is built from the collection and locator method path templates and
        // filled with the new template's numeric id.
        URI uri = uriInfo.getBaseUriBuilder()
            .path(SourceConfigTemplateCollectionResource.class)
            .path(SourceConfigTemplateCollectionResource.class, "getSourceConfigTemplate")
            .build(sourceConfigTemplate.getId());
        // The body uses the same simple rendering as a single-template GET, so clients get the
        // created values without a second request.
        JSONObject object = renderer.toSimpleJSON(sourceConfigTemplate);
        // 201 Created carries the new template's URI in the Location header.
        return Response.created(uri).entity(object).build();
    }

    /**
     * Retrieves a SourceConfigTemplate
     */
    @Path("/{id}")
    @Summary("Get information about the specified source config template")
    @Description("Returns a JSON representation of a source config template.")
    public SourceConfigTemplateResource getSourceConfigTemplate(
            @Required
            @Description("The identifier to use when looking up a source config. "
                + "This can be the name or ID of the source config template")
            @PathParam(value = "id") String sourceConfigTemplateId) {

        // The identifier may be a numeric id or a name; findSourceConfigTemplate settles which one
        // applies.
        SourceConfigTemplate sourceConfigTemplate = findSourceConfigTemplate(sourceConfigTemplateId);
        // When no template matches, a NOT_FOUND text response is raised with a translated message
        // naming the identifier the client sent.
        if (sourceConfigTemplate == null) {
            String message = TranslateMessage.translate("SourceConfigTemplateNotFoundForException",
                sourceConfigTemplateId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);

        }
        // The returned sub-resource serves the rest of the path under /{id} for the template that
        // was found.
        SourceConfigTemplateResource resource =
            new SourceConfigTemplateResource(sourceConfigTemplate);
        return resource;
    }

    /**
     * If RestUtils.toId turns the identifier into a number, the template is restored by that id;
     * if it returns null, the identifier is looked up as a name. The result may be null, and the
     * caller checks for that.
     */
    SourceConfigTemplate findSourceConfigTemplate(String sourceConfigTemplateIdentifier) {
        SourceConfigTemplate sourceConfigTemplate = null;
        RestUtils utils = new RestUtils();
        Long sourceConfigTemplateId = utils.toId(sourceConfigTemplateIdentifier);
        try {
            if (sourceConfigTemplateId != null) {
                // A numeric identifier is only ever treated as an id, so the name lookup is not
                // tried for it.
                sourceConfigTemplate = SourceConfigTemplateFactory.getInstance().restore(sourceConfigTemplateId);
            }
            else {
                sourceConfigTemplate = SourceConfigTemplateFactory.getInstance().restoreForName(sourceConfigTemplateIdentifier);
            }
        }
        catch (PersistenceException e) {
            // A persistence failure is reported as INTERNAL_SERVER_ERROR rather than NOT_FOUND, so
            // clients can tell a storage error from a missing template.
            String message = TranslateMessage.translate("SourceConfigTemplateRestorationException",
                sourceConfigTemplateIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);

        }
        // This is null when neither lookup found a template; getSourceConfigTemplate turns that
        // into a 404.
        return sourceConfigTemplate;
    }

}
