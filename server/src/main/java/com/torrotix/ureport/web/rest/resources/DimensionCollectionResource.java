/*
 * Lists the dimension names as a JSON array and routes /{name} to the DimensionResource given at
 * construction, after loading the named dimension into it. One DimensionResource instance serves
 * every lookup, so each call replaces the dimension it answers for, and its GET reads whatever was
 * set last.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ureport.DimensionFactory;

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
 * The dimensions: GET lists their names, /{name} is one of them.
 */
public class DimensionCollectionResource {
    private final DimensionFactory dimensionFactory;
    private final DimensionResource dimensionResource;

    public DimensionCollectionResource(DimensionFactory dimensionFactory, DimensionResource dimensionResource) {
        this.dimensionFactory = dimensionFactory;
        this.dimensionResource = dimensionResource;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getDimensions() throws JSONException {
        return new JSONArray(dimensionFactory.getDimensionNames());
    }

    /**
     * Only a listed dimension is found: any other name gives 404.
     */
    @Path("/{name}")
    public DimensionResource getDimension(@PathParam("name") String name) {
        // Membership in getDimensionNames is tested before getDimension, so the factory is only
        // asked for a listed name.
        if (!dimensionFactory.getDimensionNames().contains(name)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Must happen before the return, because the sub-resource's GET dereferences this field.
        dimensionResource.setDimension(dimensionFactory.getDimension(name));
        return dimensionResource;
    }
}
