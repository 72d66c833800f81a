/*
 * Builds the WHERE clause for paged process-template queries over WORKFLOW_TEMPLATE. It turns the
 * filter's text columns and its active and type settings into conditions.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProcessTemplateQueryFilterQueryGenerator extends QueryFilterQueryGenerator {
    
    static String TABLE_NAME = "WORKFLOW_TEMPLATE";
    
    // list of columns
    static List<String> COLUMN_NAMES =
        Arrays.asList("ID", "VERSION", "NAME", "DESCRIPTION", "WORKFLOW_DEFINITION_ID",
                "IS_ORIGINATING", "INACTIVE", "RESOURCE_ID");
    
    public ProcessTemplateQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, COLUMN_NAMES);
    }
    
    @Override
    protected void defineWhere() {
        // The $RESOURCE_IDS$ token is written into the text as is and is not bound here.
        query.append("WHERE RESOURCE_ID IN ($RESOURCE_IDS$) ");

        // add the filtering terms
        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        // Each filter column adds one case-insensitive LIKE placeholder, so values must be bound
        // in getFilterColumns order.
        for (FilterColumn filterColumn : filterColumns) {
            query.append("AND ");
            SortColumn column = filterColumn.getColumn();
            query.append("LOWER(" + column.name() + ") LIKE LOWER(?) ");
        }

        // The filter must be a ProcessTemplateQueryFilter, or this cast throws ClassCastException.
        ProcessTemplateQueryFilter pQueryFilter = (ProcessTemplateQueryFilter) queryFilter;

        // ONLY_ACTIVE gives INACTIVE=0 and ONLY_INACTIVE gives INACTIVE=1; ALL adds nothing.
        if (ProcessTemplateQueryFilter.ActiveFilter.ALL != pQueryFilter.getActiveFilter()) {
            query.append("AND INACTIVE=" +
                    (pQueryFilter.getActiveFilter() == ProcessTemplateQueryFilter.ActiveFilter.ONLY_ACTIVE ? 0 : 1) + " ");
        }
        
        // BUILD gives IS_ORIGINATING=1 and SECONDARY gives 0. Example: ONLY_ACTIVE, BUILD and a
        // NAME filter yield AND LOWER(NAME) LIKE LOWER(?) AND INACTIVE=0 AND IS_ORIGINATING=1.
        if (ProcessTemplateQueryFilter.TypeFilter.ANY != pQueryFilter.getTypeFilter()) {
            query.append("AND IS_ORIGINATING=" +
                    (pQueryFilter.getTypeFilter() == ProcessTemplateQueryFilter.TypeFilter.BUILD ? 1 : 0) + " ");
        }
    }
}
