/*
 * Turns a posted JSON query into a Query on the fact table or dimension it names, runs it and
 * writes the result as JSON. runQuery checks the run permission, calls createQuery and run, then
 * copies columns and rows in column order. createQuery resolves the table, then adds columns,
 * criteria, ordering and paging in that order. Any IllegalArgumentException or JSONException from
 * building or running the query becomes a plain-text 400 carrying the exception message.
 */
package com.torrotix.ureport.web.rest.resources;

import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.Criteria;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs a query given as JSON on one fact table or dimension:
 * <pre>
 * {"table": "NAME",
 *  "columns": ["PATH", {"path": "PATH", "function": "COUNT|COUNT_DISTINCT|DISTINCT|AVG"}],
 *  "criteria": [{"path": "PATH", "operator": "EQUALS|GREATER_THAN_OR_EQUALS|LESS_THAN|LESS_THAN_OR_EQUALS|IN|IS_NULL",
 *                "values": ["..."]}],
 *  "orderBy": [{"path": "PATH", "direction": "ASC|DESC"}],
 *  "pageSize": 20, "page": 1}
 * </pre>
 * and answers {"columns": [names], "rows": [[values]], "totalSize", "page", "pageSize", "totalPages"}.
 */
public class QueryResource {

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runQuery(JSONObject json) throws JSONException {
        // The permission check comes before any of the request JSON is read.
        Authority.getInstance().assertPermission(UBuildAction.REPORT_RUN);
        QueryResultList results;
        try {
            results = createQuery(json).run();
        }
        catch (IllegalArgumentException | JSONException e) {
            // Exceptions from run() are caught here as well as those from parsing. The JSON
            // building below is outside the try, so a JSONException there is not turned into a
            // 400.
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build());
        }

        JSONArray columns = new JSONArray();
        for (QueryResultColumn column : results.getColumns()) {
            columns.put(column.getName());
        }
        JSONArray rows = new JSONArray();
        // Each row's cells follow results.getColumns(), the same order as the columns array, so
        // row[k] belongs to columns[k]. A null value is put as JSONObject.NULL so that it shows as
        // JSON null.
        for (QueryResult result : results) {
            JSONArray row = new JSONArray();
            for (QueryResultColumn column : results.getColumns()) {
                row.put(result.getValue(column) == null ? JSONObject.NULL : result.getValue(column));
            }
            rows.put(row);
        }
        JSONObject answer = new JSONObject();
        answer.put("columns", columns);
        answer.put("rows", rows);
        answer.put("totalSize", results.getTotalSize());
        answer.put("page", results.getPage());
        answer.put("pageSize", results.getPageSize());
        answer.put("totalPages", results.getTotalPages());
        return answer;
    }

    /**
     * @throws IllegalArgumentException if the JSON names no reporting table or holds a bad value
     * @throws JSONException if the JSON lacks a member a part of the query needs
     */
    Query createQuery(JSONObject json) throws JSONException {
        UReportConfiguration config = UReportConfiguration.getInstance();
        String table = json.optString("table");
        Query query;
        // Fact tables are tried before dimensions, so a name listed by both factories runs against
        // the fact table.
        if (config.getFactTableFactory().getFactTableNames().contains(table)) {
            query = config.getFactTableFactory().getFactTable(table).createQuery();
        }
        else if (config.getDimensionFactory().getDimensionNames().contains(table)) {
            query = config.getDimensionFactory().getDimension(table).createQuery();
        }
        else {
            throw new IllegalArgumentException("No reporting table " + table + ".");
        }

        JSONArray columns = json.optJSONArray("columns");
        // An absent columns array skips the loop. Each item is either a plain path string or an
        // object with a path and an optional function: {"path": "p", "function": "COUNT"} gives
        // addQueryColumn("p", AggregateFunction.COUNT). An unknown function name makes valueOf
        // throw IllegalArgumentException, which runQuery answers with 400.
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject column = columns.optJSONObject(i);
            if (column == null) {
                query.addQueryColumn(columns.getString(i));
            }
            else if (column.has("function")) {
                query.addQueryColumn(column.getString("path"), AggregateFunction.valueOf(column.getString("function")));
            }
            else {
                query.addQueryColumn(column.getString("path"));
            }
        }

        JSONArray criteria = json.optJSONArray("criteria");
        for (int i = 0; criteria != null && i < criteria.length(); i++) {
            JSONObject criterion = criteria.getJSONObject(i);
            String path = criterion.getString("path");
            // values may be absent, giving an empty list. IS_NULL ignores the list, and IN takes
            // all of it, even when it is empty.
            JSONArray valueArray = criterion.optJSONArray("values");
            List<String> values = new ArrayList<String>();
            for (int j = 0; valueArray != null && j < valueArray.length(); j++) {
                values.add(valueArray.getString(j));
            }
            // An operator name outside Criteria.Operator makes valueOf throw
            // IllegalArgumentException, which is answered with 400.
            Criteria.Operator operator = Criteria.Operator.valueOf(criterion.getString("operator"));
            if (operator == Criteria.Operator.IS_NULL) {
                query.addCriteria(CriteriaFactory.isNull(query, path));
            }
            else if (operator == Criteria.Operator.IN) {
                query.addCriteria(CriteriaFactory.in(query, path, values));
            }
            else if (values.size() != 1) {
                throw new IllegalArgumentException("The criteria on " + path + " needs one value.");
            }
            else if (operator == Criteria.Operator.EQUALS) {
                query.addCriteria(CriteriaFactory.equals(query, path, values.get(0)));
            }
            else if (operator == Criteria.Operator.GREATER_THAN_OR_EQUALS) {
                query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, path, values.get(0)));
            }
            else if (operator == Criteria.Operator.LESS_THAN) {
                query.addCriteria(CriteriaFactory.lessThan(query, path, values.get(0)));
            }
            else {
                query.addCriteria(CriteriaFactory.lessThanOrEquals(query, path, values.get(0)));
            }
        }

        JSONArray orders = json.optJSONArray("orderBy");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // Orders are passed to the query in array order, and a missing direction defaults to
            // ASC.
            query.orderBy(order.getString("path"), OrderDirection.valueOf(order.optString("direction", "ASC")));
        }

        // Paging is set only when pageSize is present, and page then defaults to 1, so
        // {"pageSize": 20} becomes setPagination(20, 1).
        if (json.has("pageSize")) {
            query.setPagination(json.getInt("pageSize"), json.optInt("page", 1));
        }
        return query;
    }
}
