package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ureport.Dimension;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One dimension: its name, the names of its columns and its id column.
 */
public class DimensionResource {
    private Dimension dimension;

    /**
     * Sets the dimension this resource answers for.
     */
    void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDimension() throws JSONException {
        JSONObject json = FactTableResource.toJSON(dimension.getName(), dimension.getColumns());
        json.put("idColumn", dimension.getIdColumn().getName());
        return json;
    }
}
