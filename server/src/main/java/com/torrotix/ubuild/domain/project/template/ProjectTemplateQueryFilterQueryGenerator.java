/*
 * Builds the WHERE clause for queries on PROJECT_TEMPLATE, while the base class receives the table
 * and column lists. The $RESOURCE_IDS$ token is appended as literal text; this class does not fill
 * it in.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProjectTemplateQueryFilterQueryGenerator extends QueryFilterQueryGenerator {
    static String TABLE_NAME = "PROJECT_TEMPLATE";
    static List<String> COLUMN_NAMES = Arrays.asList("ID", "VERSION", "NAME", "DESCRIPTION",
            "INACTIVE", "RESOURCE_ID", "DATA");


    public ProjectTemplateQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, COLUMN_NAMES);
    }


    @Override
    protected void defineWhere() {
        query.append("WHERE RESOURCE_ID IN ($RESOURCE_IDS$) ");

        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        // Each filter column adds a case-insensitive LIKE with one ? placeholder, so bound values
        // must follow filter-column order; NAME then DESCRIPTION gives "... AND LOWER(NAME) LIKE
        // LOWER(?) AND LOWER(DESCRIPTION) LIKE LOWER(?) ". An empty list leaves only the
        // resource-id condition.
        for (FilterColumn filterColumn : filterColumns) {

            query.append("AND ");

            SortColumn column = filterColumn.getColumn();
            query.append("LOWER(" + column.name() + ") LIKE LOWER(?) ");
        }
    }

}
