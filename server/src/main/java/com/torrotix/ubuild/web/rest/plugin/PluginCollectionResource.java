/*
 * Serves the root of the plugin REST API: it lists and queries plugins, accepts a zipped plugin
 * upload and routes an id segment to a PluginResource. Listings and single-plugin lookups all
 * render through PluginJSONRenderer, as either one object or an array. An upload is written to a
 * temporary file and handed to the PluginLoader from the ServiceRegistry. The temp file is then
 * removed and the UnitOfWork committed, and a 201 response carries the new plugin's location.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.plugin.PluginType;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/** 
 * This is the rootmost resource for plugin administration.
 */
@Path("/plugins")
public class PluginCollectionResource {

    private static final Logger log = Logger.getLogger(PluginCollectionResource.class);
    
    /**
     * Injected by JAX-RS, and uploadPlugin builds the Location header from its base URI.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Retrieves plugins, filtered by the first parameter given; all plugins if none is given.
     * 
     * @param pluginId returns the latest version of the plugin with this plugin id
     * @param name  returns the plugin with this name
     * @param type  will return an array, might be empty
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAllPlugins(
            @QueryParam("pluginId") String pluginId,
            @QueryParam("name") String name, 
            @QueryParam("type") String type) throws Exception {

        // Only the first non-null filter applies, checked in the order pluginId, name, type. For
        // example, ?name=x&type=Source returns the single plugin named x, not an array.
        if (pluginId != null) { 
            return getPluginByPluginId(pluginId);
        }
        
        if (name != null) {
            return getPluginByName(name);
        }
        
        if (type != null) {
            return getPluginsByType(type); 
        }

        List<Plugin> plugins = PluginFactory.getInstance().getAllPlugins();

        JSONArray array = pluginsToJSONArray(plugins);

        return Response.ok()
                .entity(array)
                .build();
    }

    
    /**
     * Upload a zipped up plugin.
     */
    @PUT
    public Response uploadPlugin(InputStream content) throws Exception {
        // Each upload gets its own uniquely named temp file, so concurrent uploads don't overwrite
        // each other.
        File tempPluginFile = File.createTempFile("plugin-", ".zip");
        
        Plugin plugin = null;
        try {
            IO.copy(content, tempPluginFile);
            PluginLoader loader = 
                ServiceRegistry.getInstance().getInstance(PluginLoader.class);
        
            plugin = loader.loadPlugin(tempPluginFile); 
        }
        finally {
            // The temp file is removed whether or not loading succeeded. A failed delete is only
            // logged and doesn't fail the request.
            if (tempPluginFile.exists()) {
                if (!tempPluginFile.delete()) {
                    log.warn("Failed to delete plugin file " + tempPluginFile.getPath());
                }
            }
        }

        // commit the plugin if all successful
        UnitOfWork.getCurrent().commit();
        
        // The Location URI joins the class path /plugins with the {id} template of pluginResource,
        // filled with the new plugin's id, giving base/plugins/id.
        URI uri = uriInfo.getBaseUriBuilder()
                .path(getClass())
                .path(getClass(), "pluginResource")
                .build(plugin.getId());
        
        JSONObject json = new PluginJSONRenderer().toJSON(plugin);
        
        return Response.created(uri).entity(json).build();
    }

    
    @Path("{id}")
    public PluginResource pluginResource(@PathParam("id") String id) 
    throws Exception {
        // The id must be a UUID, because UUID.fromString throws IllegalArgumentException
        // otherwise. Whatever the factory returns is wrapped in a PluginResource.
        Plugin plugin = PluginFactory.getInstance().getPluginForId(UUID.fromString(id)); 
        return new PluginResource(plugin);
    }
    
    
    private Response getPluginByPluginId(String pluginId) throws Exception {
        // Resolves a plugin id, which may cover several stored versions, to the latest one through
        // the factory.
        Plugin plugin = PluginFactory.getInstance().getLatestPluginVersion(pluginId);
                
        PluginJSONRenderer renderer = new PluginJSONRenderer();
        JSONObject json = renderer.toJSON(plugin);

        return Response.ok()
                .entity(json)
                .build();
    }
    
    
    private Response getPluginByName(String name) throws Exception {
        Plugin plugin = PluginFactory.getInstance().getPluginForName(name); 
        
        PluginJSONRenderer renderer = new PluginJSONRenderer();
        JSONObject json = renderer.toJSON(plugin);

        return Response.ok()
                .entity(json)
                .build();
        
    }
    
    private Response getPluginsByType(String type) throws Exception {
        // PluginType.valueOf is exact and case-sensitive: "Automation" matches, while "automation"
        // throws IllegalArgumentException before the branches below run.
        final PluginType pluginType = PluginType.valueOf(type);
        final List<? extends Plugin> plugins;
        
        if (pluginType == PluginType.Automation) {
            plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        }
        else if (pluginType == PluginType.Dashboard) {
            plugins = PluginFactory.getInstance().getAllDashboardPlugins();
        }
        else if (pluginType == PluginType.Source) {
            plugins = PluginFactory.getInstance().getAllSourcePlugins();
        }
        else {
            // Reached for any PluginType constant without a listing branch here. The message text
            // is looked up through TranslateMessage.
            throw new IllegalArgumentException(
                TranslateMessage.translate("PluginTypeUnrecognizedError", type)); 
        }

        JSONArray array = pluginsToJSONArray(plugins);

        return Response.ok()
                .entity(array)
                .build();
    }
    
    /**
     * Shared by the unfiltered and the type-filtered listings. An empty list gives an empty array.
     */
    private JSONArray pluginsToJSONArray(List<? extends Plugin> plugins) 
    throws JSONException {
        JSONArray array = new JSONArray();

        PluginJSONRenderer renderer = new PluginJSONRenderer();
        for (Plugin plugin : plugins) {
            array.put(renderer.toJSON(plugin));
        }
        
        return array;
    }
    
    
}
