/*
 * Handles reading, updating and deleting one integration prop sheet, which
 * IntegrationCollectionResource has already resolved. Reads and writes go through
 * IntegrationPluginJSONRenderer. Update and delete commit the current UnitOfWork only after the
 * renderer or factory call returns, so a thrown validation error skips the commit.
 */
package com.torrotix.ubuild.web.rest.plugin;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class IntegrationResource {
    
    private final PropSheet propSheet;
    
    public IntegrationResource(PropSheet propSheet) {
        this.propSheet = propSheet;
    }
    
    /**
     * Retrieves this integration's prop sheet.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get() throws Exception {
        IntegrationPluginJSONRenderer jsonRenderer = new IntegrationPluginJSONRenderer();
        JSONObject json = jsonRenderer.toJSON(propSheet);
        
        return Response.ok()
                .entity(json)
                .build();
    }
    
    
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    public Response update(JSONObject json) throws Exception {
        IntegrationPluginJSONRenderer jsonRenderer = new IntegrationPluginJSONRenderer();
        jsonRenderer.update(propSheet, json);
        UnitOfWork.getCurrent().commit();

        // The response echoes the request body as it arrived instead of rendering the sheet again.
        // Server-side changes such as checkbox normalisation or kept secure values therefore don't
        // appear in it.
        return Response.ok() 
                .entity(json)
                .build();
    }
    

    /**
     * Deletes this integration's prop sheet.
     */
    @DELETE
    public Response delete() throws Exception {
        // The held sheet is deleted through the factory, and the deletion is persisted only by the
        // commit on the next line.
        PropSheetFactoryRegistry.getFactory().deletePropSheet(propSheet);
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
    
}
