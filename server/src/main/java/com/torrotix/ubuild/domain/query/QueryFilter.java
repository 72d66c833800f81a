/*
 * Carries the paging, sort and filter settings for a query. Page and rows per page go to
 * AbstractQueryFilter, while this class adds a sort column (default NAME), a sort direction
 * (default ASC), a distinct flag and an ordered list of column filters.
 */
package com.torrotix.ubuild.domain.query;

import com.torrotix.ubuild.persistence.AbstractQueryFilter;

import java.util.ArrayList;
import java.util.List;

public class QueryFilter extends AbstractQueryFilter {

    private static final long serialVersionUID = 1L;

    public enum SortTypeFilter {
        ASC, DESC;
    }
    
    private boolean selectDistinct = false;
    private SortColumn sortColumn = SortColumn.NAME;
    private SortTypeFilter sortTypeFilter = SortTypeFilter.ASC;
    private List<FilterColumn> filterColumns;

    public QueryFilter() {
        // Defaults to the first page, stored as 0, with 25 rows per page.
        super(0, 25);
        filterColumns = new ArrayList<FilterColumn>();
    }

    public QueryFilter(int pageNumber, int rowsPerPage) {
        // Takes a 1-based page number and stores it 0-based, so page 3 is passed on as 2.
        super(pageNumber - 1, rowsPerPage);
        filterColumns = new ArrayList<FilterColumn>();
    }

    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn = sortColumn;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }
    
    public void setSortTypeFilter(SortTypeFilter sortTypeFilter) {
        this.sortTypeFilter = sortTypeFilter;
    }

    public SortTypeFilter getSortTypeFilter() {
        return sortTypeFilter;
    }
    
    /**
     * Each call appends a new filter, so the same column can appear more than once.
     */
    public void addFilterColumn(SortColumn filterColumn, String value) {
        FilterColumn column = new FilterColumn(filterColumn, value);
        filterColumns.add(column);
    }
    
    public List<FilterColumn> getFilterColumns() {
        // Returns the internal list itself, so changes made by callers alter this filter.
        return filterColumns;
    }
    
    public void setSelectDistinct(boolean selectDistinct) {
        this.selectDistinct = selectDistinct;
    }

    public boolean isSelectDistinct() {
        return selectDistinct;
    }
}
