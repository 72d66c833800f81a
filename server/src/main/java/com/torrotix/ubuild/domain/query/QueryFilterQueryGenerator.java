package com.torrotix.ubuild.domain.query;

import com.torrotix.ureport.server.database.DatabaseType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provides a standard set of query generation methods for queries that page and sort.  In addition the query will be built differently
 * depending on what db vendor the server is using.
 */
public abstract class QueryFilterQueryGenerator {

    protected QueryFilter queryFilter;
    private DatabaseType databaseType;
    private String fromTable;
    private List<String> columnNames;
    private List<String> joins;
    /**
     * Each call to generateQuery appends to this shared builder, so an instance should generate
     * one query only.
     */
    protected StringBuilder query = new StringBuilder();

    public QueryFilterQueryGenerator(QueryFilter queryFilter, String fromTable, List<String> columnNames) {
        // valueOf throws when the property is unset or does not name a DatabaseType constant
        // exactly.
        String dbType = System.getProperty("install.server.db.type");
        DatabaseType databaseType = DatabaseType.valueOf(dbType);
        
        this.queryFilter = queryFilter;
        this.databaseType = databaseType;
        this.fromTable = fromTable;
        this.columnNames = columnNames;
    }

    public QueryFilterQueryGenerator(QueryFilter queryFilter, String fromTable, List<String> joins, List<String> columnNames) {
        this(queryFilter, fromTable, columnNames);
        this.joins = joins;
    }

    /**
     * Method to generate the SQL query.
     */
    public String generateQuery() {
        boolean isMysqlOrDerby = isMysqlOrDerby();

        boolean isPaging = queryFilter.isPaging();

        // On databases other than MySQL and Derby, the select is wrapped in a subquery that
        // numbers rows. definePaging closes that subquery.
        if (isPaging && !isMysqlOrDerby) {
            query.append("SELECT * FROM ( ");
        }

        query.append("SELECT ").append(StringUtils.join(columnNames, ", ")).append(" ");

        if (isPaging && !isMysqlOrDerby) {
            query.append(", ROW_NUMBER() OVER ( ");
            defineRowNumOrderBy();
            query.append(") UBUILD_RNUM ");
        }

        query.append("FROM ").append(fromTable).append(" ");

        if (joins != null) {
            for (String join : joins) {
                if (!StringUtils.isBlank(join)) {
                    query.append(join).append(" ");
                }
            }
        }

        defineWhere();
        
        // Distinct rows are produced by grouping on every selected column.
        if (queryFilter.isSelectDistinct()) {
            query.append("GROUP BY ").append(StringUtils.join(columnNames, ", ")).append(" ");
        }

        if (isMysqlOrDerby) {
            // for MySQL and Derby need to have order by before the paging
            defineOrderBy();
        }

        if (isPaging) {
            definePaging();
        }

        if (!isMysqlOrDerby) {
            // for the other databases the order by comes after the paging
            defineOrderBy();
        }

        return getGeneratedQuery();
    }
    
    public String getGeneratedQuery() {
        return query.toString();
    }

    protected void definePaging() {
        // based on the page calc which entry we will start with
        int firstEntry = queryFilter.getPageNumber() * queryFilter.getRowsPerPage();

        if (DatabaseType.mysql.equals(databaseType)) {
            // fetch one additional row for the MORE... check
            query.append("LIMIT " + (queryFilter.getRowsPerPage() + 1) + " OFFSET " + firstEntry);
        }
        else if (DatabaseType.derby.equals(databaseType)) {
            query.append("OFFSET "
                         + firstEntry 
                         + " ROWS FETCH FIRST " 
                         + (queryFilter.getRowsPerPage() + 1) // Add an additional row for MORE... check
                         + " ROWS ONLY ");
        }
        else {
            // the remaining databases page using ROW_NUMBER
            // take the rowsPerPage and add 1. Why? So when the page creates the 'next ' link
            // we can just assume the next page exists if this result set exceeds the rowsPerPage.
            // (The first "Page" starts at 0)
            int lastEntry = firstEntry + queryFilter.getRowsPerPage() + 1;
            
            // since the first entry starts at 0 add 1. but the last entry does not need to be added to.
            int firstRowNum = firstEntry + 1;

            // For page 2 with 25 rows this gives BETWEEN 51 AND 76, which is 26 rows including the
            // extra one.
            query.append(") X WHERE X.UBUILD_RNUM BETWEEN " + firstRowNum + " AND " + lastEntry + " ");
        }
    }

    protected boolean isMysqlOrDerby() {
        // is mysql or derby?
        return (databaseType.equals(DatabaseType.derby) || databaseType.equals(DatabaseType.mysql));
    }

    /**
     * Define the order by for the row number. By default order by the sort column type.  Some implementations override this 
     * to provide a secondary constraint.  This is due to the fact in modern database you can not refer to column alias' in the order by 
     * of a row number.  The alias has to be resolved first before calculating the row number.
     */
    protected void defineRowNumOrderBy() {
        defineOrderBy();
    }

    /**
     * Define the order by standard implementation
     */
    protected void defineOrderBy() {
        // The enum constant names, such as ACTUAL_NAME and DESC, go straight into the SQL. They
        // are not the JSON names, so the constant names must match real columns.
        query.append("ORDER BY " + queryFilter.getSortColumn() + " " + queryFilter.getSortTypeFilter() + " ");
    }

    protected abstract void defineWhere();

}
