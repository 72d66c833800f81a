package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of one query run: one page of them when the query was paginated.
 */
public class QueryResultList extends ArrayList<QueryResult> {
    private static final long serialVersionUID = 1L;

    private final List<QueryResultColumn> columns;
    private final int totalSize;
    private final int pageSize;
    private final int page;

    /**
     * @param pageSize the rows a page holds, or 0 when the query was not paginated
     */
    public QueryResultList(List<QueryResultColumn> columns, List<QueryResult> rows, int totalSize, int pageSize, int page) {
        super(rows);
        this.columns = Collections.unmodifiableList(new ArrayList<QueryResultColumn>(columns));
        this.totalSize = totalSize;
        this.pageSize = pageSize;
        this.page = page;
    }

    public List<QueryResultColumn> getColumns() {
        return columns;
    }

    /**
     * Finds a column by name; "." and "_" count as the same, so "COUNT(A.B)" finds "COUNT(A_B)".
     * @return the column, or null
     */
    public QueryResultColumn getColumn(String name) {
        String wanted = name.replace('.', '_');
        for (QueryResultColumn column : columns) {
            if (column.getName().replace('.', '_').equals(wanted)) {
                return column;
            }
        }
        return null;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getPageSize() {
        return pageSize > 0 ? pageSize : totalSize;
    }

    public int getPage() {
        return pageSize > 0 ? page : 1;
    }

    public int getTotalPages() {
        return pageSize > 0 ? (totalSize + pageSize - 1) / pageSize : 1;
    }
}
