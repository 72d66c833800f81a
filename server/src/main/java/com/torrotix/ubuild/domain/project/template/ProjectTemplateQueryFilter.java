/*
 * Query filter for project templates; the no-argument form passes page 0 and -1 rows per page to
 * the base.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

public class ProjectTemplateQueryFilter extends QueryFilter {

    public ProjectTemplateQueryFilter() {
        super(0, -1);
    }

    public ProjectTemplateQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

}
