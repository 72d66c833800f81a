/*
 * Builds the SQL ORDER BY and WHERE clauses for listing processes, selecting from the workflow
 * table joined to its project and, optionally, to a build profile. The ordering comes from the
 * filter's sort column and direction. The WHERE clause is narrowed by the text filters, active
 * state, process type and project.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProcessQueryFilterQueryGenerator extends QueryFilterQueryGenerator {

    static String TABLE_NAME = "WORKFLOW W";

    /**
     * The left outer join keeps workflows that have no build profile, and their BP.ID is null,
     * which is what the type filter tests.
     */
    static List<String> JOINS =
        Arrays.asList(
            new String[] { "JOIN PROJECT P ON P.ID = W.PROJECT_ID"
                         , "LEFT OUTER JOIN BUILD_PROFILE BP ON BP.WORKFLOW_ID = W.ID"
                         });

    static List<String> COLUMN_NAMES =
        Arrays.asList(
            new String[] { "W.ID", "W.VERSION", "W.NAME", "W.DESCRIPTION", "W.HIDDEN"
                         , "W.PROJECT_ID", "BP.ID as BUILD_PROFILE_ID", "W.NOTIFICATION_SCHEME_ID"
                         , "W.WORKFLOW_TEMPLATE_ID", "W.INACTIVE", "W.PRIORITY_SCRIPT_ID"
                         , "W.RESOURCE_ID", "W.DATA"
                         });

    public ProcessQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, JOINS, COLUMN_NAMES);
    }

    @Override
    protected void defineRowNumOrderBy() {
        query.append("ORDER BY ")
            .append("W." + queryFilter.getSortColumn())
            .append(" " + queryFilter.getSortTypeFilter())
            .append(" ");
    }

    @Override
    protected void defineWhere() {
        // $RESOURCE_IDS$ is appended as literal text, not as a ? parameter. Every condition after
        // it is joined with AND.
        query.append("WHERE ")
            .append("P.RESOURCE_ID IN ($RESOURCE_IDS$) ");

        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // Each filter column adds one case-insensitive LIKE with its own ? in list order, so
            // bound values must follow that order, with the project id ? last.
            query.append("AND ");
            SortColumn column = filterColumn.getColumn();
            query.append("LOWER(W." + column.name())
                    .append(") LIKE LOWER(?) ");
        }

        ProcessQueryFilter pQueryFilter = (ProcessQueryFilter) queryFilter;
        if (ProcessQueryFilter.ActiveFilter.ALL != pQueryFilter.getActiveFilter()) {
            // ONLY_ACTIVE maps to INACTIVE=0 and ONLY_INACTIVE maps to INACTIVE=1, while ALL adds
            // no condition.
            query.append("AND W.INACTIVE=" + (pQueryFilter.getActiveFilter() == ProcessQueryFilter.ActiveFilter.ONLY_ACTIVE ? 0 : 1) + " ");
        }

        if (ProcessQueryFilter.TypeFilter.ANY != pQueryFilter.getTypeFilter()) {
            query.append("AND BP.ID IS " + (pQueryFilter.getTypeFilter() == ProcessQueryFilter.TypeFilter.BUILD ? "NOT " : "") + "NULL ");
        }

        if (pQueryFilter.getProjectHandle() != null) {
            query.append("AND P.ID=? ");
        }
    }
}
