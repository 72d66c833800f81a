/*
 * Builds the WHERE clause for queries on the PROJECT table, keeping only rows whose
 * PROJECT_TEMPLATE_ID equals the id given to the constructor. It then adds one case-insensitive
 * LIKE condition per filter column.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProjectTemplateUsageQueryFilterQueryGenerator extends QueryFilterQueryGenerator {
    static String TABLE_NAME = "PROJECT";
    static List<String> COLUMN_NAMES = Arrays.asList("ID", "VERSION",
            "NAME", "DESCRIPTION", "INACTIVE", "PROJECT_TEMPLATE_ID",
            "RESOURCE_ID");
    private Long id;


    public ProjectTemplateUsageQueryFilterQueryGenerator(QueryFilter queryFilter, Long id) {
        super(queryFilter, TABLE_NAME, COLUMN_NAMES);
        this.id = id;
    }


    @Override
    protected void defineWhere() {
        // The id is written into the SQL text, not bound; an id of 42 gives "WHERE
        // PROJECT_TEMPLATE_ID = 42 ".
        query.append("WHERE ").append("PROJECT_TEMPLATE_ID = " + id + " ");

        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        // Each filter column adds one ? placeholder in list order, and every value must be bound
        // in that same order.
        for (FilterColumn filterColumn : filterColumns) {
            SortColumn column = filterColumn.getColumn();
            query.append("AND ").append("LOWER(" + column.name() + ") LIKE LOWER(?) ");
        }
    }

}
