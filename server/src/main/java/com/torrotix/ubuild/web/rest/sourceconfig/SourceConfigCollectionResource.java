/*
 * Exposes the source configs of one build profile as a JSON REST collection. GET renders every
 * config the factory restores for the profile, and POST builds a new one from a JSON body, both
 * through SourceConfigJSONRenderer. Requests under "/{id}" are resolved here and then handled by a
 * SourceConfigResource for the config found. The static templates are built when the class loads
 * and are named by string in the @Template annotations. The build profile given to the constructor
 * is the only instance state.
 */
package com.torrotix.ubuild.web.rest.sourceconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigCollectionResource {

    public final static JSONObject SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE;
    /**
     * A one-element array around the single-config template, showing that the list response is an
     * array of those objects.
     */
    public final static JSONArray SOURCE_CONFIG_LIST_JSON_TEMPLATE;
    
    static {
        try {
            SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE = new JSONObject()
                .put("name", "The name of the source config")
                .put("templateId", "The source config template ID for this source config")
                .put("repository", "The repository that the source config will use")
                .put("ignoreRepositoryTrigger", "Whether or not the source config should ignore repository triggers")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON);
            // Must stay after the create template is assigned, because referencing
            // SourceConfigResource here starts its initializer, and that initializer copies keys
            // from SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE.
            SOURCE_CONFIG_LIST_JSON_TEMPLATE = new JSONArray()
                .put(SourceConfigResource.SOURCE_CONFIG_JSON_TEMPLATE);
        }
        catch (JSONException e) {
            // A JSONException while building the templates makes class initialization fail.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The list and create operations are scoped to this profile, while the "/{id}" lookup restores
     * by id alone.
     */
    private final BuildProfile buildProfile;
    
    public SourceConfigCollectionResource(BuildProfile buildProfile) {
        this.buildProfile = buildProfile;
    }
    
    @GET
    @Summary("Get information about all source configs")
    @Description("Return a JSON representation of all source configs.")
    @Template("SOURCE_CONFIG_LIST_JSON_TEMPLATE")
    @Produces("application/json")
    public Response getSourceConfigs() throws Exception {
        // Elements keep the order in which the factory returns the configs, and an empty profile
        // yields an empty array.
        JSONArray array = new JSONArray();
        
        // A single renderer is reused for every config in the loop.
        SourceConfigJSONRenderer renderer = new SourceConfigJSONRenderer();
        
        for (SourceConfig sourceConfig : SourceConfigFactory.getInstance()
                .restoreAllForBuildProfile(buildProfile)) {
            
            // Every source config under the build profile must be a TemplatedSourceConfig; any
            // other type throws ClassCastException.
            array.put(renderer.toJSON((TemplatedSourceConfig) sourceConfig));
        }
        
        return Response.ok().entity(array).build();
    }
    
    @POST
    @Summary("Create a source config")
    @Template("SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE")
    @Consumes("application/json")
    public Response createSourceConfig(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        SourceConfigJSONRenderer renderer = new SourceConfigJSONRenderer();
        // The renderer reads the body and creates the config under this profile, and the URI below
        // needs the id it returns.
        SourceConfig sourceConfig = renderer.createSourceConfig(buildProfile, json);
        
        // getSourceConfig's "/{id}" is appended to this collection's path. For example, id 42
        // ends in "/sourceConfigs/42".
        URI uri = uriInfo.getAbsolutePathBuilder()
            .path(SourceConfigCollectionResource.class, "getSourceConfig")
            .build(sourceConfig.getId());
        // Uses the same TemplatedSourceConfig cast as the list method, so a config of another type
        // throws ClassCastException here too.
        JSONObject object = renderer.toJSON((TemplatedSourceConfig) sourceConfig);
        
        // Responds 201 Created with a Location header and the rendered config.
        return Response.created(uri).entity(object).build();
    }
    
    /**
     * With no HTTP method annotation, JAX-RS treats this as a sub-resource locator, and the rest
     * of the request is dispatched on the returned SourceConfigResource.
     */
    @Path("/{id}")
    @Summary("Get information about the specified source config")
    @Description("Returns a JSON representation of a source config.")
    public SourceConfigResource getSourceConfig(
            @Required 
            @Description("The identifier to use when looking up a source config."
                    + " This can be the name or ID of the source config")
            @PathParam("id") String sourceConfigId) {
        
        // A null result becomes a 404 below.
        SourceConfig sourceConfig = findSourceConfig(sourceConfigId);
        
        if (sourceConfig == null) {
            String message = TranslateMessage.translate("SourceConfigNotFoundForException", sourceConfigId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        return new SourceConfigResource(sourceConfig);
    }
    
    /**
     * Restores by the id that RestUtils.toId derives from the path segment. A persistence failure
     * is reported as 500.
     */
    SourceConfig findSourceConfig(String sourceConfigId) {
        // Stays null when no id can be derived or the restore finds nothing.
        SourceConfig sourceConfig = null;
        
        RestUtils utils = new RestUtils();
        // When toId yields null the restore is skipped, and the caller answers 404.
        Long id = utils.toId(sourceConfigId);

        try {
            if (id != null) {
                sourceConfig = SourceConfigFactory.getInstance().restore(id);
            }
        } 
        catch (PersistenceException e) {
            // Uses the same message key as the not-found case, but reports status 500.
            String message = TranslateMessage.translate("SourceConfigNotFoundForException", sourceConfigId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return sourceConfig;
    }
}
