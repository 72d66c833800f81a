/*
 * Answers GET for the fact table set by FactTableCollectionResource, as its name and column names;
 * the static toJSON is also what DimensionResource builds on.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.FactTable;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One fact table: its name and the names of its columns.
 */
public class FactTableResource {
    private FactTable factTable;

    /**
     * Sets the table this resource answers for.
     */
    void setFactTable(FactTable factTable) {
        this.factTable = factTable;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getFactTable() throws JSONException {
        return toJSON(factTable.getName(), factTable.getColumns());
    }

    /**
     * Column names keep the order of the list, and an empty list gives an empty columns array.
     * DimensionResource adds idColumn to the returned object, so both resources share this shape.
     */
    static JSONObject toJSON(String name, List<Column> columns) throws JSONException {
        JSONArray columnNames = new JSONArray();
        for (Column column : columns) {
            columnNames.put(column.getName());
        }
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("columns", columnNames);
        return json;
    }
}
