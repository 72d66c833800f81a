/*
 * Answers one GET with both lists of names a query may use as its table: fact table names under
 * tables and dimension names under dimensions. Each list is read from the factory given at
 * construction.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTableFactory;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The names of all reporting tables a query can start from, as {"tables": [...], "dimensions": [...]}.
 */
public class TableAndDimensionCollectionResource {
    private final FactTableFactory factTableFactory;
    private final DimensionFactory dimensionFactory;

    public TableAndDimensionCollectionResource(FactTableFactory factTableFactory, DimensionFactory dimensionFactory) {
        this.factTableFactory = factTableFactory;
        this.dimensionFactory = dimensionFactory;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getTablesAndDimensions() throws JSONException {
        JSONObject json = new JSONObject();
        // A name listed by both factories appears in both arrays, though QueryResource runs such a
        // name against the fact table.
        json.put("tables", new JSONArray(factTableFactory.getFactTableNames()));
        json.put("dimensions", new JSONArray(dimensionFactory.getDimensionNames()));
        return json;
    }
}
