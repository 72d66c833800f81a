/*
 * Builds the SQL text for a filtered, paged read of SOURCE_CONFIG_TEMPLATE rows, supplying the
 * table, column list and WHERE clause to QueryFilterQueryGenerator.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class SourceConfigTemplateQueryFilterQueryGenerator extends QueryFilterQueryGenerator {

    static String TABLE_NAME = "SOURCE_CONFIG_TEMPLATE";
    static List<String> COLUMN_NAMES =
            Arrays.asList("ID", "VERSION", "NAME", "DESCRIPTION", "SOURCE_CONFIG_ID", "PLUGIN_ID", "RESOURCE_ID");

    public SourceConfigTemplateQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, COLUMN_NAMES);
    }

    /**
     * @see com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator#defineWhere()
     */
    @Override
    protected void defineWhere() {
        // The token $RESOURCE_IDS$ is written literally and is not filled here. Each filter column
        // then adds a case-insensitive LIKE with one placeholder, in list order. For columns whose
        // name() values are NAME and DESCRIPTION, the clause ends AND LOWER(NAME) LIKE LOWER(?)
        // AND LOWER(DESCRIPTION) LIKE LOWER(?).
        query.append("WHERE RESOURCE_ID IN ($RESOURCE_IDS$) ");
        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            query.append("AND ");
            SortColumn column = filterColumn.getColumn();
            query.append("LOWER("+column.name()+") LIKE LOWER(?) ");
        }
    }

}
