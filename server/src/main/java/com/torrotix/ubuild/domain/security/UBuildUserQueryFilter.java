package com.torrotix.ubuild.domain.security;

import com.torrotix.ubuild.domain.query.QueryFilter;

/**
 * This class represents a filter for querying for UBuild users.
 *  
 */

public class UBuildUserQueryFilter extends QueryFilter {
    /**
     * This enum is used to specify the active state (or lack thereof) of the
     * search.
     */
    public static enum ActiveFilter {
        ACTIVE, INACTIVE
    };
    
    /**
     * Constructor that builds a default filter
     */
    public UBuildUserQueryFilter() {
        // The default filter starts at page 0 with 25 rows per page.
        super(0, 25);
    }
    
    /**
     * @param pageNumber The starting page of the filter
     * @param rowsPerPage The number of rows per page
     */
    public UBuildUserQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
}
