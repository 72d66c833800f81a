/*
 * Builds a paged query for the workflows created from one process template, selecting from
 * WORKFLOW aliased W with each workflow's build profile id joined in.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProcessTemplateUsageQueryFilterQueryGenerator extends QueryFilterQueryGenerator {
    
    /**
     * Alias W is used by the join, the column list and the clauses below. The left outer join
     * keeps workflows that have no build profile, with a null BUILD_PROFILE_ID.
     */
    static String TABLE_NAME = "WORKFLOW W";
    
    // list of join clauses
    static List<String> JOINS = Arrays.asList("LEFT OUTER JOIN BUILD_PROFILE BP ON W.ID = BP.WORKFLOW_ID");
    
    // list of columns to select
    static List<String> COLUMN_NAMES =
        Arrays.asList("W.ID", "W.VERSION", "W.NAME", "W.DESCRIPTION", "W.HIDDEN", "W.PROJECT_ID",
                "BP.ID as BUILD_PROFILE_ID", "W.NOTIFICATION_SCHEME_ID", "W.INACTIVE",
                "W.PRIORITY_SCRIPT_ID", "W.WORKFLOW_TEMPLATE_ID", "W.RESOURCE_ID", "W.DATA");

    /**
     * Template id whose workflows are listed; it is written into the WHERE text directly.
     */
    private Long id;
    
    public ProcessTemplateUsageQueryFilterQueryGenerator(QueryFilter queryFilter, Long id) {
        super(queryFilter, TABLE_NAME, JOINS, COLUMN_NAMES);
        this.id = id;
    }
    
    @Override
    protected void defineRowNumOrderBy() {
        // The sort column is qualified with W., so it must name a WORKFLOW column; the sort
        // direction follows it.
        query.append("ORDER BY W." + queryFilter.getSortColumn() + " " + queryFilter.getSortTypeFilter() + " ");
    }

    @Override
    protected void defineWhere() {
        // Example: id 42 with a NAME filter gives WHERE WORKFLOW_TEMPLATE_ID = 42 AND
        // LOWER(W.NAME) LIKE LOWER(?), with one value bound per filter column in list order.
        query.append("WHERE ").append("WORKFLOW_TEMPLATE_ID = " + id + " ");
        
        // add the filtering terms
        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            SortColumn column = filterColumn.getColumn();
            query.append( "AND ").append("LOWER(W." + column.name() + ") LIKE LOWER(?) ");
        }
    }
}
