/*
 * Builds SQL that lists the source configs made from one template. Each SOURCE_CONFIG row is
 * joined to its build profile and to that profile's project. The query selects source config
 * columns plus the profile id under the alias BUILD_PROFILE_ID.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class SourceConfigTemplateUsageQueryFilterQueryGenerator extends QueryFilterQueryGenerator {

    static String TABLE_NAME = "SOURCE_CONFIG SC";
    static List<String> JOINS =
            Arrays.asList("JOIN BUILD_PROFILE BP ON SC.BUILD_PROFILE_ID = BP.ID",
                          "JOIN PROJECT P ON BP.PROJECT_ID = P.ID");
    static List<String> COLUMN_NAMES =
            Arrays.asList("SC.ID", "SC.VERSION", "SC.NAME", "SC.DESCRIPTION",
                          "SC.PLUGIN_ID", "SC.PROP_SHEET_ID", "BP.ID as BUILD_PROFILE_ID", "SC.SEQ",
                          "SC.WORK_DIR_SCRIPT_ID", "SC.TEMPLATE_ID", "SC.DATA");
    private Long id;

    public SourceConfigTemplateUsageQueryFilterQueryGenerator(QueryFilter queryFilter, Long id) {
        super(queryFilter, TABLE_NAME, JOINS, COLUMN_NAMES);
        this.id = id;
    }

    /**
     * @see com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator#defineRowNumOrderBy()
     */
    @Override
    protected void defineRowNumOrderBy() {
        // The sort column is prefixed with the SC alias, so it must name a SOURCE_CONFIG column.
        // For example, sort column NAME with a sort type rendering as ASC gives ORDER BY SC.NAME
        // ASC.
        query.append("ORDER BY SC."+queryFilter.getSortColumn()+" "+queryFilter.getSortTypeFilter()+" ");
    }

    /**
     * @see com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator#defineWhere()
     */
    @Override
    protected void defineWhere() {
        // The template id is concatenated as text, so an id of 42 gives WHERE TEMPLATE_ID = 42.
        // Filter columns follow as SC-qualified, case-insensitive LIKE clauses, each with one
        // placeholder, in list order.
        query.append("WHERE ").append("TEMPLATE_ID = " + id + " ");
        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            SortColumn column = filterColumn.getColumn();
            query.append("AND ").append("LOWER(SC."+column.name()+") LIKE LOWER(?) ");
        }
    }
}
