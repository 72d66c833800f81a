package com.torrotix.ureport;

/**
 * A column of a query result: a selected path with "." written as "_", wrapped in its function if
 * it has one, and prefixed with the join name for joined queries.
 */
public class QueryResultColumn {
    private final String name;
    private final int index;

    public QueryResultColumn(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
