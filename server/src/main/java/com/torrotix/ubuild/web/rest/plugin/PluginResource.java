/*
 * Exposes one plugin that PluginCollectionResource has already resolved. A GET renders it through
 * PluginJSONRenderer, and the integrations sub-path hands automation plugins on to
 * IntegrationCollectionResource.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.Plugin;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class PluginResource {
    
    private final Plugin plugin;
    
    public PluginResource(Plugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Retrieves the information for this plugin.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPlugin() throws Exception {
        PluginJSONRenderer renderer = new PluginJSONRenderer();
        JSONObject json = renderer.toJSON(plugin);

        return Response.ok()
                .entity(json)
                .build();
    }
    
    
    @Path("/integrations")
    public IntegrationCollectionResource getIntegrations() throws Exception {
        // Only automation plugins have integrations. Any other plugin type makes this sub-resource
        // locator throw a plain Exception, so the request never reaches
        // IntegrationCollectionResource.
        if (plugin instanceof AutomationPlugin) {
            AutomationPlugin automationPlugin = (AutomationPlugin)plugin;
            return new IntegrationCollectionResource(automationPlugin);
        }
        
        throw new Exception("Integrations are only available for automation plugins.");
    }
    
}
