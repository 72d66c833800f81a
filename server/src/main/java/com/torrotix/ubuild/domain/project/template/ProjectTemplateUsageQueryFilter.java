/*
 * Query filter for listing projects that use a template; the no-argument form asks for page 0 with
 * 10 rows per page.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

public class ProjectTemplateUsageQueryFilter extends QueryFilter {

    public ProjectTemplateUsageQueryFilter() {
        super(0, 10);
    }


    public ProjectTemplateUsageQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
}
