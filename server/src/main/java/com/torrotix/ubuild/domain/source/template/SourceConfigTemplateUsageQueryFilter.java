/*
 * Query filter for listing usages, defaulting to page 0 with 10 rows per page unless a page and
 * size are given.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

public class SourceConfigTemplateUsageQueryFilter extends QueryFilter {

    public SourceConfigTemplateUsageQueryFilter() {
        super(0, 10);
    }

    public SourceConfigTemplateUsageQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
}
