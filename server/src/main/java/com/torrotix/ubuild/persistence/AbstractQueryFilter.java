/*
 * Stores the paging settings for a query: a non-negative page number and a nonzero rows-per-page
 * count, where a negative count means all rows.
 */
package com.torrotix.ubuild.persistence;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public abstract class AbstractQueryFilter
implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private int pageNumber;
    private int rowsPerPage;
    
    public AbstractQueryFilter(int pageNumber, int rowsPerPage) {
        this.pageNumber = pageNumber;
        this.rowsPerPage = rowsPerPage;
        
        // Validate throws IllegalArgumentException after the fields are set, so a bad filter is
        // never returned.
        Validate.isTrue(pageNumber >= 0, "Page number must be a non-negative number: ", pageNumber);
        Validate.isTrue(rowsPerPage != 0, "Rows-per-page number must not be 0. Negative numbers indicate all rows.", rowsPerPage);
    }
    
    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isPaging() {
        return (rowsPerPage > 0);
    }
}
