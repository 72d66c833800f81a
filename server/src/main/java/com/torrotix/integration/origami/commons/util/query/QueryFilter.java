package com.torrotix.integration.origami.commons.util.query;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A filter is additional search criteria for a query
 */
@Deprecated
@BridgeMethodsAdded
public abstract class QueryFilter {

    /**
     * Default number of rows per page. Calls with a query filter whose page size is this value will return all
     * values in the given result set.
     */
    public static int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;

    /**
     * Each constant maps to the short parameter string used when parsing; only NULL and NOT_NULL
     * need no value.
     */
    @BridgeMethodsAdded
    public static enum FilterType {
        EQUALS("eq", true),
        LIKE("like", true),
        GREATER_THAN("gt", true),
        GREATER_OR_EQUAL("ge", true),
        LESS_THAN("lt", true),
        LESS_OR_EQUAL("le", true),
        IN("in", true),
        NOT_EQUALS("ne", true),
        NULL("null", false),
        NOT_NULL("notnull", false),
        RANGE("range", true);

        /**
         * String used to identify this filter for parsing
         */
        private final String paramString;

        /**
         * does this filter need a value to implement.  e.g in=usa requires the value usa, but null does not have a value
         */
        private final boolean requiresValue;

        /*
         * reverse lookup used for parsing
         */
        public static FilterType fromParamValue(String paramValue) {
            // Matching ignores case, and with no break the last match would win, but the parameter
            // strings are all distinct so at most one matches. A null or unknown string throws
            // IllegalArgumentException.
            FilterType result = null;
            for (FilterType filterType : FilterType.values()) {
                if (filterType.getParamString().equalsIgnoreCase(paramValue)) {
                    result = filterType;
                }
            }
            if (result == null) {
                throw new IllegalArgumentException("Cannot determine filter type for string: "+paramValue);
            }
            return result;
        }

        private FilterType(String paramString, boolean requiresValue) {
            this.paramString = paramString;
            this.requiresValue = requiresValue;
        }

        public String getParamString() {
            return paramString;
        }

        public boolean requiresValue() {
            return this.requiresValue;
        }
    }

    @BridgeMethodsAdded
    public static class Filter {
        final String fieldName;
        final FilterType filterType;
        final List<Object> values;

        public Filter(String fieldName, FilterType filterType, Collection<Object> values) {
            this.fieldName = fieldName;
            this.filterType = filterType;
            // The values are copied, so later changes to the caller's collection do not reach the
            // filter; a null collection throws NullPointerException.
            this.values = new ArrayList<Object>(values);
        }

        public String getFieldName() {
            return fieldName;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public List<Object> getValues() {
            return Collections.unmodifiableList(values);
        }
    }



    /**
     * Maximmum number of rows that will be returned from this query
     */
    private int rowsPerPage = DEFAULT_PAGE_SIZE;

    /**
     * What page of the result set the caller is interested in.  The records returned will be the rows <code>rowsPerPage*(pageNumber-1)
     * to rowsPerPage*pageNumber</code>  (zero indexed)
     */
    private int pageNumber = 1;


    /**
     * is the results supposed to be returned in descending or ascending order
     */
    private boolean isDescending = false;

    /**
     * What field should be used to determine the ordering of these results.
     */
    private String orderField = null;

    private List<Filter> filters;
    
    /**
     * rowsPerPage starts from DEFAULT_PAGE_SIZE as it is when the instance is created; that field
     * is public and not final.
     */
    public QueryFilter() {
        filters = new ArrayList<Filter>();
    }
    
    public QueryFilter(QueryFilter prototype) {
        this();
        rowsPerPage = prototype.getRowsPerPage();
        pageNumber = prototype.getPageNumber();
        isDescending = prototype.isDescending();
        orderField = prototype.getOrderField();
        // The Filter objects are shared with the prototype, not copied; only the list holding them
        // is new.
        filters.addAll(prototype.getFilters());
    }

    /**
     * Returns the maximum number of rows that should be returned
     * @return
     */
    public int getRowsPerPage() {
        return rowsPerPage;
    }

    /**
     * Sets the maximum number of rows that should be returned
     * @param rowsPerPage
     */
    public void setRowsPerPage(int rowsPerPage) {
        // Zero and negatives are rejected, so through this setter the field is always 1 or more.
        if (rowsPerPage < 1) {
            throw new IllegalArgumentException(
                String.format("Cannot query for %s rows per page. Rows per page must be greater than 0", rowsPerPage));
        }
        this.rowsPerPage = rowsPerPage;
    }

    /**
     * @return What page number is over which the query is executed
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Set the pageNumber for the query.  Query pages are 1 indexed
     * @param pageNumber
     */
    public void setPageNumber(int pageNumber) {
        if (pageNumber < 1) {
            throw new IllegalArgumentException(
                String.format("Cannot query for page number %s. Page number must be greater than 0", pageNumber));
        }
        this.pageNumber = pageNumber;
    }

    /**
     * 
     * @return The record number the query should start at.
     */
    public int getStartRecord() {
        // Zero-based offset of the first row: 25 rows per page at page 3 gives 25 * 2 = 50. The
        // product is int arithmetic and wraps on overflow, so the default page size at page 3
        // gives -2.
        return getRowsPerPage() * (getPageNumber() - 1);
    }

    /**
     * Gets the name of the field used to determine ordering for the returned results.
     * @return
     */
    public String getOrderField() {
        return orderField;
    }

    /**
     * Sets the field name to order results by.
     * @param orderField
     */
    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    /**
     * Returns a flag indicating whether the records returned should be
     * sorted in descending order or not
     * @return
     */
    public boolean isDescending() {
        return isDescending;
    }

    /**
     * sets whether the results should be sorted in descending or ascending order
     * @param isDescending
     */
    public void setDescending(boolean isDescending) {
        this.isDescending = isDescending;
    }

    public List<Filter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    public Filter getFilter(String fieldName) {
        Filter result = null;
        for (Filter filter : filters) {
            // Field names match case-insensitively and the first match is returned; null means no
            // filter for that name.
            if (filter.getFieldName().equalsIgnoreCase(fieldName)) {
                result = filter;
                break;
            }
        }
        return result;
    }

    public void addFilter(String fieldName, FilterType filterType, Collection<Object> values) {
        // Replacing any filter with the same name, ignoring case, keeps at most one filter per
        // field.
        removeFilter(fieldName);
        filters.add(new Filter(fieldName, filterType, values));
    }

    public void addFilter(String fieldName, FilterType filterType, Object value) {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(value);
        addFilter(fieldName, filterType, values);
    }

    public void removeFilter(String fieldName) {
        // When no filter matches, getFilter returns null and remove(null) finds nothing, since the
        // list never holds null.
        filters.remove(getFilter(fieldName));
    }

    @Deprecated
    public Set<String> getFilterFieldNames() {
        Set<String> result = new HashSet<String>();
        for (Filter filter : filters) {
            result.add(filter.getFieldName());
        }
        return Collections.unmodifiableSet(result);
    }

    @Deprecated
    public List<String> getFilterValues(String name) {
        List<String> result = new ArrayList<String>();
        Filter filter = getFilter(name);
        if (filter != null) {
            for (Object value : filter.getValues()) {
                // Each value becomes a string through String.valueOf, so a null value becomes
                // "null".
                result.add(String.valueOf(value));
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Deprecated
    public String getFilterType(String name) {
        String result = null;
        Filter filter = getFilter(name);
        if (filter != null) {
            result = filter.getFilterType().getParamString();
        }
        return result;
    }
}
