/*
 * Handles GET, PUT and DELETE for one templated source config. Reading and writing go through
 * SourceConfigJSONRenderer, and every change is committed through the current UnitOfWork. The
 * static JSON templates describe the request and response shapes, and the @Template annotations
 * refer to them by field name. The full template is built from this class's own entries plus every
 * key of SourceConfigCollectionResource's create template, so initializing this class reads that
 * class's static field.
 */
package com.torrotix.ubuild.web.rest.sourceconfig;

import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigResource {
    
    public final static JSONObject SOURCE_CONFIG_JSON_TEMPLATE_FOR_UPDATE;
    public final static JSONObject SOURCE_CONFIG_JSON_TEMPLATE;
    
    static {
        try {
            SOURCE_CONFIG_JSON_TEMPLATE_FOR_UPDATE = new JSONObject()
                .put("name", "The name of the source config")
                .put("repository", "The repository that the source config will use")
                .put("ignoreRepositoryTrigger", "Whether or not the source config should ignore repository triggers")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON);
            SOURCE_CONFIG_JSON_TEMPLATE = new JSONObject()
                .put("id", "The ID of the source config")
                .put("inTemplateCompliance", "Whether or not the source config is in compliance with its template")
                .put("location", "The URL that can be used to get the JSON representation of the source config");
            
            // Every key of the create template is copied in after the three entries above.
            // JSONObject.put replaces an existing key, so a shared key ends up with the create
            // template's text.
            JSONArray keyNames = SourceConfigCollectionResource.SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE.names();
            String key;
            
            for (int i = 0; i < keyNames.length(); i++) {
                key = keyNames.getString(i);
                SOURCE_CONFIG_JSON_TEMPLATE.put(key, SourceConfigCollectionResource
                        .SOURCE_CONFIG_JSON_TEMPLATE_FOR_CREATE.get(key));
            }
        }
        catch (JSONException e) {
            // A JSONException here is rethrown unchecked; from a static initializer it surfaces as
            // ExceptionInInitializerError when the class loads.
            throw new RuntimeException(e);
        }
    }
    
    private final TemplatedSourceConfig sourceConfig;
    
    public SourceConfigResource(SourceConfig sourceConfig) {
        // The constructor accepts any SourceConfig but casts it, so a config that is not a
        // TemplatedSourceConfig throws ClassCastException here.
        this.sourceConfig = (TemplatedSourceConfig) sourceConfig;
    }
    
    @GET
    @Produces("application/json")
    @Summary("Get information about the source config")
    @Description("Return a JSON representation of the source config")
    @Template("SOURCE_CONFIG_JSON_TEMPLATE")
    public Response getSourceConfig() throws Exception {
        JSONObject json = new SourceConfigJSONRenderer().toJSON(sourceConfig);
        
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces("application/json")
    @Summary("Update the source config")
    @Template("SOURCE_CONFIG_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateSourceConfig(JSONObject json) throws Exception {
        SourceConfigJSONRenderer renderer = new SourceConfigJSONRenderer();
        // The renderer stores the config and commits before the response is rendered, so the JSON
        // reflects the saved state.
        renderer.updateSourceConfig(sourceConfig, json);
        
        JSONObject object = renderer.toJSON(sourceConfig);
        
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces("application/json")
    @Summary("Delete the source config")
    public Response deleteSourceConfig() throws Exception {
        // Delete, then commit. The response is a bare 200 with no body.
        sourceConfig.delete();
        
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
}
