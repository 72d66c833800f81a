/*
 * Builds the WHERE clause of a project search over PROJECT, left-joined to PROJECT_TAG so that
 * tags can match. Every query is limited by RESOURCE_ID. Each filter column adds a
 * case-insensitive LIKE test, and the active filter of the ProjectQueryFilter may add an INACTIVE
 * test.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

public class ProjectQueryFilterQueryGenerator extends QueryFilterQueryGenerator {

    static String TABLE_NAME = "PROJECT P";
    
    static List<String> JOINS = Arrays.asList(
            "LEFT OUTER JOIN PROJECT_TAG PT ON P.ID = PT.PROJECT_ID");
    
    static List<String> COLUMN_NAMES = Arrays.asList("ID", 
        "VERSION", "NAME", "DESCRIPTION", "INACTIVE", "PROJECT_TEMPLATE_ID",
        "RESOURCE_ID");
    
    public ProjectQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, JOINS, COLUMN_NAMES);
    }
    
    @Override
    protected void defineWhere() {
        boolean firstColumn = true;
        boolean addTag = false;
        // add filter for resources
        query.append("WHERE RESOURCE_ID IN ($RESOURCE_IDS$) ");

        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // A NAME filter also lets the tag column match, which adds one more LIKE parameter
            // after the column parameters.
            if (filterColumn.getColumn().equals(SortColumn.NAME)) {
               addTag = true; 
            }
            
            query.append("AND ");
            // Example with NAME and DESCRIPTION: AND ((LOWER(NAME) LIKE LOWER(?) AND
            // LOWER(DESCRIPTION) LIKE LOWER(?) ) OR LOWER(PT.TAG) LIKE LOWER(?)); without NAME the
            // group closes with two parentheses and has no tag test.
            if (firstColumn) {
                query.append("((");
                firstColumn = false;
            }   
            SortColumn column = filterColumn.getColumn();
            query.append("LOWER(" + column.name() + ") LIKE LOWER(?) ");
        }
        
        if (!filterColumns.isEmpty()) {
            query.append(addTag ? ") " : ")) ");
        }
        
        if (addTag) {
            query.append("OR LOWER(PT.TAG) LIKE LOWER(?)) ");
        }
        
        // The cast requires a ProjectQueryFilter; ONLY_ACTIVE adds INACTIVE=0, ONLY_INACTIVE adds
        // INACTIVE=1, and ALL adds nothing.
        ProjectQueryFilter pQueryFilter = (ProjectQueryFilter) queryFilter;
        if (ProjectQueryFilter.ActiveFilter.ALL != pQueryFilter.getActiveFilter()) {
            query.append("AND INACTIVE=" + (pQueryFilter.getActiveFilter() == 
                    ProjectQueryFilter.ActiveFilter.ONLY_ACTIVE ? 0 : 1) + " ");
        }
    } 
}
