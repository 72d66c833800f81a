package com.torrotix.ureport;

/**
 * One row of a query result. Values come back as text, or null.
 */
public class QueryResult {
    private final String[] values;

    public QueryResult(String[] values) {
        this.values = values;
    }

    public Object getValue(QueryResultColumn column) {
        return values[column.getIndex()];
    }
}
