package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

/**
 * A filter for use in processTemplate usage queries.
 */
public class ProcessTemplateUsageQueryFilter extends QueryFilter {

    /**
     * Create a query filter for processTemplate Queries that uses the 
     * default settings 
     * 
     */
    public ProcessTemplateUsageQueryFilter() {
        // By default this starts at page 0 with 10 rows per page.
        super(0, 10);
    }

    /**
     * Create a query filter that uses the specified Page Number and Rows per Page give in the
     * arguments.
     * 
     */
    public ProcessTemplateUsageQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
}
