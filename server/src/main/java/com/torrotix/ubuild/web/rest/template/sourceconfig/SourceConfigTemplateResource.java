package com.torrotix.ubuild.web.rest.template.sourceconfig;

import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateUsageQueryFilter;
import com.torrotix.ubuild.persistence.UnitOfWork;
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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The REST API for a specific source config template
 *
 */
public class SourceConfigTemplateResource {
    public static final JSONObject SOURCE_CONFIG_TEMPLATE_JSON_FOR_UPDATE;
    public static final JSONObject SOURCE_CONFIG_TEMPLATE_PROPERTY_JSON;

    private final SourceConfigTemplate sourceConfigTemplate;

    static {

        try {
            // --------- properties on the source config template ----------
            JSONObject pluginPropJson = new JSONObject()
                    .put("name", "The name of the plugin property")
                    .put("value", "The value of the plugin property");
            JSONArray pluginPropsPropJSONArray = new JSONArray();
            pluginPropsPropJSONArray.put(pluginPropJson);

            JSONObject propCommonJson = new JSONObject()
                    .put("name", "The name of the property")
                    .put("label", "A label for this property shown when prompting users for value. (Leave blank to use the name as the Label)")
                    .put("description", "The description of the property")
                    .put("display-type", "The display type of the property (Text, Select, Checkbox, Multi-Select, Text Area, Text (secure), Integration Plugin)")
                    .put("required", "Whether or not the value of the property is required when creating a source config using this template.")
                    .put("scripted", "Whether or not the value type of the property is scripted");

            JSONObject propJson = new JSONObject(propCommonJson.toString())
                    .put("allowed-values", "The values users are allowed to select for this property. Separate each value by entering it on its own line if property display-type is Multi-Select or Select")
                    .put("default-value", "The default value of this property.");

            JSONArray propsJSONArray = new JSONArray();
            propsJSONArray.put(propJson);

            // --------- Source Config Template JSON --------
            SOURCE_CONFIG_TEMPLATE_JSON_FOR_UPDATE = new JSONObject()
                    .put("name", "The name of the source config template")
                    .put("description", "The source config template description")
                    .put("work-dir-script", "The id of working directory script")
                    .put("plugin-properties", pluginPropsPropJSONArray)
                    .put("properties", propsJSONArray);

            // ----------- Source Config Template Properties JSON ----------
            SOURCE_CONFIG_TEMPLATE_PROPERTY_JSON = propCommonJson
                    .put("valueType", "The value type of the property (scripted, defined, jobExecution)")
                    .put("allowedValues", "The values users are allowed to select for this property. Separate each value by entering it on its own line if property display-type is Multi-Select or Select")
                    .put("allowedValuesScript", "The beanshell script to determine the allowed values to be selected from if property display-type is Multi-Select or Select")
                    .put("defaultValueCheckbox", "The default value for the property when the property's display-type is Checkbox")
                    .put("defaultValues", "The default value of the property.")
                    .put("defaultValueText", "The default value for the property when the property's display-type is Text Area")
                    .put("defaultValueTextArea", "The default value of the property when the property's display-type is Text Area")
                    .put("job", "The id of the job when the property is a Job Execution property");
        }
        catch (JSONException e) {
            // A JSONException here is rethrown unchecked, so any failure while building the
            // templates makes class initialisation fail.
            throw new RuntimeException(e);
        }
    }

    /**
     * Contructor
     *
     * @param sourceConfigTemplate
     *            The source config template to expose
     */
    public SourceConfigTemplateResource(SourceConfigTemplate sourceConfigTemplate) {
        this.sourceConfigTemplate = sourceConfigTemplate;
    }

    /**
     * This is the GET method to retrieve the representation for a
     * source config template.
     *
     * @return The response representing to the source config template.
     * @throws Exception
     */
    @GET
    @Produces("application/json")
    @Summary("Get information about a source config template")
    @Description("Return a JSON representation of a source config template")
    public Response getSourceConfigTemplate() throws Exception {
        JSONObject json = new SourceConfigTemplateJSONRenderer().toSimpleJSON(sourceConfigTemplate);
        return Response.ok().entity(json).build();
    }

    /**
     * This is the GET method to retrieve the list projects using the specified source config template
     *
     * @return The response containing the projects using the specified source config template
     * @throws Exception
     */
    @GET
    @Path("/sourceConfigs")
    @Produces("application/json")
    @Summary("Get a list of projects that use the specified source config template")
    public Response getProjects(@Description("The number of source config templates to return per page.") @QueryParam("rowsPerPage") String rowsPerPage,
            @Description("The page of source config templates that should be returned.") @QueryParam("pageNumber") String pageNumber,
            @Description("The field to use when sorting the source config templates. This would either be 'name' or 'description'.") @QueryParam("orderField") String orderField,
            @Description("The order to use when sorting the source config templates. This would either be 'asc' or 'desc'.") @QueryParam("sortType") String sortType,
            @Context UriInfo uriInfo) throws Exception {
        // Paging values are read from the raw query map instead of the annotated parameters. A
        // non-numeric value fails in Integer.valueOf with a NumberFormatException.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String numPerPageStr = queryParams.getFirst("rowsPerPage");
        String pageNumStr = queryParams.getFirst("pageNumber");
        // The page size defaults to 10 and the page number defaults to 1. Zero or negative values
        // are raised to 1.
        int numPerPage = (numPerPageStr == null) ? 10 : Integer.valueOf(numPerPageStr);
        numPerPage = numPerPage <= 0 ? 1 : numPerPage;
        int pageNum = (pageNumStr == null) ? 1 : Integer.valueOf(pageNumStr);
        pageNum = pageNum <= 0 ? 1 : pageNum;

        SourceConfigTemplateUsageQueryFilter queryFilter = new SourceConfigTemplateUsageQueryFilter(pageNum, numPerPage);
        if (orderField != null) {
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
        }

        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                // Each name in "filterFields" takes its value from "filterValue_<name>". If that
                // parameter is absent, the value is null.
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                SortColumn column = SortColumn.getEnum(filterColumnName);
                queryFilter.addFilterColumn(column, filterValue);
            }
        }

        if (sortType != null) {
            // The sort type is upper-cased before valueOf, so "asc" maps to ASC. Any other unknown
            // text throws IllegalArgumentException.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }

        // Integer.MIN_VALUE marks the total as unknown, which leaves "totalRecords" out of the
        // response.
        int recordCount = Integer.MIN_VALUE;

        // The result may hold more records than fit on one page; it is cut down to the page size below
        List<SourceConfig> sourceConfigs = Arrays.asList(SourceConfigFactory.getInstance().restoreAllForTemplateUsageWithFilter(sourceConfigTemplate.getId(), queryFilter));

        // There are less records than the page size + 1 so we know there can't be any more records to return
        if (sourceConfigs.size() < numPerPage + 1) {
            // Example: on page 3 with 10 rows per page and 4 rows returned, the total is 2 * 10 +
            // 4 = 24.
            recordCount = (pageNum -1) * numPerPage + sourceConfigs.size();
        }

        // If this page is greater than 1 but returns nothing, then it should have been on the previous page
        // and that means that there are no records after this page
        if (pageNum > 1 && sourceConfigs.isEmpty()) {
            // Example: an empty page 3 with 10 rows per page gives a total of 20.
            recordCount = (pageNum - 1) * numPerPage;
        }

        // Only the first numPerPage rows are sent. When more rows than that came back, the total
        // stays unknown, which tells the client at least one more page exists.
        int endIndex = Math.min(numPerPage, sourceConfigs.size());
        sourceConfigs = sourceConfigs.subList(0, endIndex);
        JSONObject json = new JSONObject();
        SourceConfigTemplateJSONRenderer renderer = new SourceConfigTemplateJSONRenderer();
        json = renderer.getUsageRecordsJSON(sourceConfigs, recordCount);
        return Response.ok().entity(json).build();
    }

    /**
     * This is the PUT method to update a source config template.
     *
     * @param jsonObject
     *            The JSONObject that defines the source config template to
     *            update.
     * @return The response for the updated source config template.
     * @throws Exception
     */
    @PUT
    @Produces("application/json")
    @Summary("Update a source config template")
    @Template("SOURCE_CONFIG_TEMPLATE_JSON_FOR_UPDATE")
    public Response updateSourceConfigTemplate(JSONObject jsonObject) throws Exception {
        SourceConfigTemplateJSONRenderer renderer = new SourceConfigTemplateJSONRenderer();
        renderer.updateSourceConfigTemplate(sourceConfigTemplate, jsonObject);
        // The response is rendered from the template after the update has been committed.
        JSONObject object = renderer.toSimpleJSON(sourceConfigTemplate);
        return Response.ok().entity(object).build();
    }

    /**
     * This is the DELETE method to delete the specified source config template.
     *
     * @return The response for the deleted source config template.
     * @throws Exception
     */
    @DELETE
    @Produces("application/json")
    @Summary("Delete a source config template")
    public Response deleteSourceConfigTemplate() throws Exception {
        // The deletion is persisted only by the commit that follows.
        sourceConfigTemplate.delete();
        UnitOfWork.getCurrent().commit();

        return Response.ok().build();
    }
}
