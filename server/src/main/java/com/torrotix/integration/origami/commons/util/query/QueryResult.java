package com.torrotix.integration.origami.commons.util.query;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A place to return results of a query
 *
 */
@BridgeMethodsAdded
public class QueryResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The results of the query.
     */
    private List<T> results;

    /**
     * total number of records matching the query.
     */
    private long totalRecords = 0;

    /**
     * The 0 based index of the {@link #getFirstResult()}; Used for the content range string
     */
    private final long startRecord;

    /**
     * Constructor
     *
     * @param filter The filter whose start record is the 0 based index of the {@link #getFirstResult()}
     */
    public QueryResult(QueryFilter filter) {
        // results stays null until setResults is called; before then the getters that read it
        // throw NullPointerException.
        startRecord = filter.getStartRecord();
    }

    /**
     * Constructor
     *
     * @param startRecord The 0 based index of the {@link #getFirstResult()}; Used for the content range string
     */
    public QueryResult(long startRecord) {
        this.startRecord = startRecord;
    }

    public void setResults(Collection<T> results) {
        this.results = new ArrayList<T>();
        for (T result : results) {
            this.results.add(result);
        }
    }

    public void setResults(T[] results) {
        this.results = new ArrayList<T>();
        for (T result : results) {
            this.results.add(result);
        }
    }

    public List<T> getResults() {
        return Collections.unmodifiableList(results);
    }

    public T getFirstResult() {
        T result = null;
        if (!results.isEmpty()) {
            result = results.get(0);
        }
        return result;
    }

    public T getUniqueResult() {
        T result = null;
        if (!results.isEmpty()) {
            // A single result counts as unique only if totalRecords was also set to 1; with the
            // default of 0 this throws.
            if ((results.size() > 1) || (totalRecords != 1)) {
                throw new RuntimeException("Query result is not unique");
            }
            result = results.get(0);
        }
        return result;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public String getContentRangeString() {
        // Example: start 50, 25 results and 120 total give "50-75/120".
        return String.format("%d-%d/%d", startRecord, getEndRecord(), totalRecords);
    }
    /**
     * The record number to display in the start position
     * @return The 0 based index of the first record
     */
    public long getStartRecord() {
        return startRecord;
    }

    /**
     * The record number to display in the end position
     *
     * @return The last record fetched
     */
    public long getEndRecord() {
        // The start plus the number of results fetched: 50 with 25 results gives 75.
        return startRecord + results.size();
    }
}
