/*
 * Builds the WHERE clause for paged UBUILD_USER queries from a QueryFilter. The base generator
 * receives the table name and column list, and defineWhere appends one condition per filter
 * column.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.SortColumn;

import java.util.Arrays;
import java.util.List;

/**
 * This class generates a query for 
 * get UBuild users based on a filter.
 */
public class UBuildUserQueryFilterQueryGenerator 
        extends QueryFilterQueryGenerator {

    static String TABLE_NAME = "UBUILD_USER";
    
    /**
     * These columns are handed to the base generator along with the table name.
     */
    static List<String> COLUMN_NAMES = Arrays.asList(new String[] {
        "ID", "NAME", "SEC_USER_ID", "AUTH_REALM_ID", "CAN_DELETE", "INACTIVE",
        "ACTUAL_NAME", "TIME_ZONE", "SHORT_DATE_FORMAT", "USE_24_HOUR_TIME", 
        "EMAIL", "IM_ID", "DATA"});
    
    public UBuildUserQueryFilterQueryGenerator(QueryFilter queryFilter) {
        super(queryFilter, TABLE_NAME, COLUMN_NAMES);
    }
    
    @Override 
    protected void defineWhere() {
        // The first condition opens with WHERE and each later one with AND. An empty filter list
        // adds no WHERE at all.
        boolean first = true;
        List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            if (!first) {
                query.append("AND ");
            }
            else {
                query.append("WHERE ");
                first = false;
            }
            SortColumn column = filterColumn.getColumn();
            // Realm ID and the inactive flag are matched exactly. Every other column is compared
            // case-insensitively with LIKE, so SQL wildcards in the bound value decide partial
            // matches.
            if (column.equals(SortColumn.AUTH_REALM_ID) ||
                    column.equals(SortColumn.INACTIVE)) {
                // Only enum column names are written into the SQL text; filter values are bound
                // later through the ? placeholders.
                query.append(column.name() + "=? ");
            }
            else {
                query.append("LOWER(" + column.name() + ") LIKE LOWER(?) ");
            }
        }
    }
}
