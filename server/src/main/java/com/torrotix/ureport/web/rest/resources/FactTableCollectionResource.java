/*
 * Lists the fact table names as a JSON array and routes /{name} to the FactTableResource given at
 * construction, once the named table has been set on it. One FactTableResource instance serves
 * every lookup, so each call replaces the table it answers for, and its GET reads whatever was set
 * last.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ureport.FactTableFactory;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * The fact tables: GET lists their names, /{name} is one of them.
 */
public class FactTableCollectionResource {
    private final FactTableFactory factTableFactory;
    private final FactTableResource factTableResource;

    public FactTableCollectionResource(FactTableFactory factTableFactory, FactTableResource factTableResource) {
        this.factTableFactory = factTableFactory;
        this.factTableResource = factTableResource;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFactTables() throws JSONException {
        return new JSONArray(factTableFactory.getFactTableNames());
    }

    /**
     * Only a listed fact table is found: any other name gives 404.
     */
    @Path("/{name}")
    public FactTableResource getFactTable(@PathParam("name") String name) {
        // Membership in getFactTableNames is tested before getFactTable, so the factory is only
        // asked for a listed name.
        if (!factTableFactory.getFactTableNames().contains(name)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Must happen before the return, because the sub-resource's GET reads this field.
        factTableResource.setFactTable(factTableFactory.getFactTable(name));
        return factTableResource;
    }
}
