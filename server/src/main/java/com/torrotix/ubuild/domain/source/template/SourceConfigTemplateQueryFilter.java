package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

public class SourceConfigTemplateQueryFilter extends QueryFilter {

    /** Version for serialization. */
    private static final long serialVersionUID = 1L;


    /**
     * Constructor
     */
    public SourceConfigTemplateQueryFilter() {
        // The default starts at page 0 with -1 rows per page. The usage filter defaults to 10
        // rows.
        super(0, -1);
    }


    /**
     * Constructor
     * @param pageNumber The page number.
     * @param rowsPerPage  The number of rows per page.
     */
    public SourceConfigTemplateQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
}
