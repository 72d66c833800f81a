/*
 * Serves the integrations of one automation plugin over REST: it lists and creates prop sheets
 * under the plugin's automation prop sheet def, and routes an id segment to an
 * IntegrationResource. Each request builds a fresh IntegrationPluginJSONRenderer, which turns prop
 * sheets into JSON and JSON back into prop sheets. The create method commits the current
 * UnitOfWork only after the renderer has built the sheet. PluginResource makes instances with the
 * plugin already chosen, so every method here works against that plugin's def.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class IntegrationCollectionResource {
    
    /**
     * The automation plugin whose prop sheet def scopes the listing, the creation and the lookup
     * by name.
     */
    private final AutomationPlugin plugin;
    
    @Context
    UriInfo uriInfo;
    
    IntegrationCollectionResource(AutomationPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Lists the integration prop sheets configured for this plugin, sorted by name.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAllIntegrations() throws Exception {

        final IntegrationPluginJSONRenderer jsonRenderer = new IntegrationPluginJSONRenderer();
        final JSONArray json = new JSONArray();
        
        PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
        // Copied into a new list so the sort below reorders only this copy, not the list the def
        // returns.
        List<PropSheet> propSheets = new ArrayList<PropSheet>(propSheetDef.getPropSheetList());
        Collections.sort(propSheets, new Comparator<PropSheet>() {
            @Override
            public int compare(PropSheet propSheet1, PropSheet propSheet2) {
                // Plain String ordering, which is case-sensitive: "Zeta" sorts before "alpha".
                return propSheet1.getName().compareTo(propSheet2.getName());
            }
        });

        for (PropSheet propSheet : propSheets) {
            json.put(jsonRenderer.toJSON(propSheet));
        }

        return Response.ok()
                .entity(json)
                .build();
    }

    
    /**
     * Creates a new integration prop sheet from the submitted property values.
     */
    @POST 
    @Produces({ MediaType.APPLICATION_JSON })
    public Response create(JSONObject json) throws Exception {
        
        PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
        IntegrationPluginJSONRenderer jsonRenderer = new IntegrationPluginJSONRenderer();
        PropSheet propSheet = jsonRenderer.create(propSheetDef, json);
        // The sheet the renderer built is persisted here, and the response is then rendered from
        // that same object.
        UnitOfWork.getCurrent().commit();
        
        JSONObject jsonResponse = jsonRenderer.toJSON(propSheet);
        return Response.ok()
                .entity(jsonResponse)
                .build();
    }
    
    
    
    @Path("{id}")
    public IntegrationResource getIntegration(@PathParam("id") String id) throws Exception {
        PropSheet propSheet = getPropSheetForId(id);
        // An unknown id or name becomes a 404 instead of a resource that wraps null.
        if (propSheet == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return new IntegrationResource(propSheet);
    }
    
    
    
    private PropSheet getPropSheetForId(String id) {
        try {
            // A string that parses as a UUID is resolved only through the factory, whatever that
            // returns. The name lookup below is reached only when parsing throws; for example
            // "build-server" fails to parse and is then matched by name.
            UUID uuid = UUID.fromString(id);
            return PropSheetFactoryRegistry.getFactory().getPropSheetForId(uuid);
        } catch (IllegalArgumentException ignored) {
            // not a uuid, look it up by name
        }
        
        PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
        // The name match is exact and case-sensitive. If names repeat, the first sheet in list
        // order wins.
        for (PropSheet propSheet : propSheetDef.getPropSheetList()) {
            if (StringUtils.equals(propSheet.getName(), id)) {
                return propSheet;
            }
        }
        
        return null;
    }
}
