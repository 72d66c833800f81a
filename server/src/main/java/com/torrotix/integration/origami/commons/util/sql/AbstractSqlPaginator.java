/*
 * Runs a caller's ordered SQL query one page at a time on a JDBC connection. restoreQueryResult
 * rewrites the query with the offset and limit syntax of the database type, chosen once from the
 * connection's product name and major version. It reads at most maxRecords rows through a
 * ResultSetReader that receives a cursor it cannot move, and records a total when the page reaches
 * the end of the data. With forceTotalCount set and the end not reached, a COUNT query derived
 * from the same SQL supplies the total. Subclasses implement setParameters, which binds the same
 * parameter list to both statements.
 */
package com.torrotix.integration.origami.commons.util.sql;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import org.apache.commons.lang3.Validate;
import com.torrotix.integration.origami.commons.util.query.QueryResult;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * AbstractSqlPaginator provides for server-side pagination of SQL resultsets.
 */
@SuppressWarnings ("nls")
@BridgeMethodsAdded
public abstract class AbstractSqlPaginator
{
    private static final Logger log = Logger.getLogger(AbstractSqlPaginator.class);

    /**
     * Upper bound for the fetch size passed to {@link java.sql.Statement#setFetchSize(int)}.
     */
    protected static final int MAX_FETCH_SIZE = 1000;

    private final Connection connection;

    @SuppressWarnings ("javadoc")
    @BridgeMethodsAdded
    public static enum DBTYPE {
        // The two entries with a null product name never match by name; getByProductName reaches
        // them only from SQLSERVER or ORACLE through the version check.
        DERBY("Apache Derby"),
        MYSQL("MySQL"),
        ORACLE("Oracle"),
        ORACLE_11G(null),
        POSTGRES("PostgreSQL"),
        SQLSERVER("Microsoft SQL Server"),
        SQLSERVER_2008(null);

        public static DBTYPE getType(final String name) {
            // This looks up the constant's name, not the product name, so "oracle_11g" gives
            // ORACLE_11G; an unknown name makes valueOf throw IllegalArgumentException. Locale.US
            // keeps the upper-casing independent of the default locale.
            return DBTYPE.valueOf(name.toUpperCase(Locale.US));
        }

        /**
         * @param productName the name of the database product
         * @param majorVersion the major version of the database product
         * @return the matching DBTYPE
         */
        public static DBTYPE getByProductName(final String productName, final int majorVersion) {
            DBTYPE result = null;
            // first find a base type
            for (final DBTYPE type : DBTYPE.values()) {
                // The comparison ignores case, and an entry whose product name is null never
                // matches.
                if (productName.equalsIgnoreCase(type.productName)) {
                    result = type;
                }
            }
            if (result == null) {
                throw new IllegalArgumentException("Unknown product name " + productName);
            }
            // then get a version-specific type if needed
            if (result == SQLSERVER) {
                // Major version 10 gives SQLSERVER_2008, which uses the ROW_NUMBER wrapper; 11 and
                // above keep SQLSERVER with OFFSET/FETCH.
                final boolean is2008 = majorVersion < 11;
                if (is2008) {
                    result = SQLSERVER_2008;
                }
            }
            else if (result == ORACLE) {
                // Likewise, Oracle 11 gives ORACLE_11G and Oracle 12 or later keeps ORACLE.
                final boolean isBefore12 = majorVersion < 12;
                if (isBefore12) {
                    result = ORACLE_11G;
                }
            }

            return result;

        }

        String productName;

        DBTYPE(final String productName) {
            this.productName = productName;
        }
    }

    // Paging state read by restoreQueryResult: startRecord is a zero-based row offset and
    // maxRecords is the page size, 100 by default.
    private long startRecord = 0;
    private int maxRecords = 100;
    private boolean forceTotalCount = false;
    // Filled on first use by getCurrentDBType, so the database metadata is queried once per
    // paginator.
    private DBTYPE dbType = null;

    public AbstractSqlPaginator(final Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the connection
     */
    public Connection getConnection() {
        return this.connection;
    }

    public long getStartRecord() {
        return this.startRecord;
    }

    public void setStartRecord(final long startRecord) {
        this.startRecord = startRecord;
    }

    public int getMaxRecords() {
        return this.maxRecords;
    }

    public void setMaxRecords(final int maxRecords) {
        this.maxRecords = maxRecords;
    }

    /**
     * @return the forceTotalCount
     */
    public boolean isForceTotalCount() {
        return this.forceTotalCount;
    }

    /**
     * @param forceTotalCount the forceTotalCount to set
     */
    public void setForceTotalCount(final boolean forceTotalCount) {
        this.forceTotalCount = forceTotalCount;
    }

    private DBTYPE getCurrentDBType() throws SQLException {
        if (this.dbType == null) {
            this.dbType = getDBType(this.connection);
        }
        return this.dbType;
    }

    /**
     * @param connection the connection
     * @return the type of database
     * @throws SQLException
     */
    protected DBTYPE getDBType(final Connection connection) throws SQLException {
        final DatabaseMetaData md = connection.getMetaData();
        final String dbProductName = md.getDatabaseProductName();
        final int major = md.getDatabaseMajorVersion();
        // Throws IllegalArgumentException when the product name matches no type.
        return DBTYPE.getByProductName(dbProductName, major);
    }

    /**
     * @param sql
     * @param startRecord
     * @param maxRecords
     * @return
     */
    protected String addOffsetLimit(final DBTYPE type, final String sql, final long startRecord, int maxRecords) {
        // no paging needed for very large pages that start at the first record
        if (maxRecords > 100000 && startRecord == 0) {
            // This return comes before the checks below, so such a query needs neither a type nor
            // an ORDER BY clause.
            return sql;
        }

        Validate.notNull(type);
        Validate.notBlank(sql);
        Validate.isTrue(startRecord >= 0, "startRecord must be >= 0 (was %d)", startRecord);
        Validate.isTrue(maxRecords > 0, "maxrows must be > 0 (was %d)", maxRecords);

        // Matches from the first whole word ORDER BY to the end of the SQL, in any case and across
        // lines; a query without it fails the check below.
        Pattern p = Pattern.compile("(?is)\\bORDER\\s+BY\\b.*");
        Matcher m = p.matcher(sql);

        Validate.isTrue(m.find(), "query lacks required order-by clause: %s", sql);
        String orderBy = m.group();

        // qualify the ORDER BY columns (e.g. t.foo) with the alias of the wrapped subquery ("LIMIT_98843777")
        orderBy = orderBy.replaceAll("[\\w]+\\.", "LIMIT_98843777.");

        if (maxRecords < Integer.MAX_VALUE) {
            // The extra row lets restoreQueryResult tell whether more rows exist, and the guard
            // keeps Integer.MAX_VALUE from overflowing. For example, startRecord 20 and maxRecords
            // 10 produce OFFSET 20 ROWS FETCH NEXT 11 ROWS ONLY.
            maxRecords += 1; // add 1 so that client will get hasMore
        }

        // Template for types without OFFSET support: the query becomes a derived table numbered by
        // ROW_NUMBER over the same ORDER BY, and the outer WHERE keeps 1-based row numbers
        // startRecord+1 through startRecord+maxRecords, which is 21 through 31 in the example
        // above.
        String noOffsetSqlFmt = "";
        noOffsetSqlFmt += "SELECT * FROM ( ";
        noOffsetSqlFmt += " SELECT LIMIT_98843777.*, ROW_NUMBER() OVER ( ";
        noOffsetSqlFmt += " %s "; // ORDER BY
        noOffsetSqlFmt += " ) ROWNUM_98843777 ";
        noOffsetSqlFmt += " FROM ( %n %s %n ) LIMIT_98843777 ";
        noOffsetSqlFmt += " ) OUTER_LIMIT_98843777 ";
        noOffsetSqlFmt += " WHERE ROWNUM_98843777 BETWEEN %d AND %d";

        String resultSql;
        switch (type) {
            case DERBY:
            case SQLSERVER:
            case ORACLE:
                resultSql = sql + " OFFSET " + startRecord + " ROWS FETCH NEXT " + maxRecords + " ROWS ONLY";
                break;
            case MYSQL:
            case POSTGRES:
                resultSql = sql + " LIMIT " + maxRecords + " OFFSET " + startRecord;
                break;
            case SQLSERVER_2008:
                // TOP 100 PERCENT goes after the first SELECT or SELECT DISTINCT, because SQL
                // Server accepts an ORDER BY inside a derived table only together with TOP.
                resultSql = String.format(noOffsetSqlFmt,
                    orderBy,
                    sql.replaceFirst("(?i)SELECT(?:\\s+DISTINCT)?\\b", "$0 TOP 100 PERCENT "),
                    startRecord + 1,
                    startRecord + maxRecords);
                break;
            case ORACLE_11G:
                // Oracle keeps the original query, ORDER BY included, unchanged inside the derived
                // table.
                resultSql = String.format(noOffsetSqlFmt, orderBy, sql, startRecord + 1, startRecord + maxRecords);
                break;
            default:
                throw new IllegalStateException("Unknown database type " + type);
        }
        return resultSql;
    }

    /**
     * @param sql
     * @return
     * @throws SQLException
     */
    protected String getCountSql(final DBTYPE type, final String sql) throws SQLException {
        Validate.notNull(type);
        Validate.notBlank(sql);

        // These checks run only when assertions are enabled. The rewrite below assumes a query
        // with no grouping or paging clauses.
        assert doesNotContainPattern(sql, "\\bHAVING\\b");
        assert doesNotContainPattern(sql, "\\bGROUP\\b");
        assert doesNotContainPattern(sql, "\\bOFFSET\\b");
        assert doesNotContainPattern(sql, "\\bLIMIT\\b");

        // The lazy match stops at the first FROM. For example, "SELECT a, b FROM t WHERE x ORDER
        // BY a" becomes "SELECT COUNT(1) FROM t WHERE x".
        // A SELECT DISTINCT query is instead wrapped in a derived table so that only distinct rows
        // are counted.
        final boolean distinct = !doesNotContainPattern(sql, "\\A\\s*SELECT\\s+DISTINCT\\b");
        String resultSql = distinct ? sql : sql.replaceFirst("(?ims)SELECT\\b.*?\\bFROM\\b", "SELECT COUNT(1) FROM");
        resultSql = resultSql.replaceFirst("(?ims)\\s*\\bORDER\\s+BY\\b.*", "");
        if (distinct) {
            resultSql = "SELECT COUNT(1) FROM ( " + resultSql + " ) COUNT_98843777";
        }

        return resultSql;
    }

    /**
     * @param value
     * @param pattern
     * @return
     */
    private static boolean doesNotContainPattern(final String value, final String pattern) {
        // The flags match getCountSql's rewrites: any letter case, with patterns free to span
        // lines.
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(value);
        return !m.find();
    }

    /**
     * @param sql
     * @return
     * @throws SQLException
     */
    public <Q> QueryResult<Q> restoreQueryResult(final String sql,
                                                 final List<Object> params,
                                                 final ResultSetReader<Q> reader) throws SQLException {
        Validate.isTrue(this.startRecord >= 0, "start record must be >=0");
        Validate.isTrue(this.maxRecords > 0, "max records must be >0");

        // The buffer holds one row beyond the page, capped: maxRecords 100 gives 101, and
        // maxRecords 5000 gives 1001.
        int fetchSize = Math.min(this.maxRecords, MAX_FETCH_SIZE) + 1;

        QueryResult<Q> result = new QueryResult<Q>(this.startRecord);
        // -1 marks the total as unknown. It stays -1 unless the end of the data is seen or a count
        // is forced.
        result.setTotalRecords(-1);
        List<Q> resultList = new ArrayList<Q>(fetchSize);

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String pagedSql = addOffsetLimit(getCurrentDBType(), sql, this.startRecord, this.maxRecords);

            stmt = getConnection().prepareStatement(pagedSql,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            setParameters(stmt, params);
            stmt.setFetchSize(fetchSize);
            rs = stmt.executeQuery();

            // wrap the result set so that the reader cannot move the cursor
            final ResultSet nonMovingRs = new NonMovingResultSet(rs);

            // Stops after maxRecords rows even though the paged SQL asks for one more; the next()
            // below only probes for that extra row.
            while (resultList.size() < this.maxRecords && rs.next()) {
                Q p = reader.restore(nonMovingRs);
                resultList.add(p);
            }
            // No row after the page means this page ends the data, so the total is startRecord
            // plus the rows read; start 20 with 7 rows gives 27. An empty page after the first
            // leaves -1, because the start may lie beyond the data.
            if (!rs.next()) {
                if (!resultList.isEmpty() || this.startRecord == 0) {
                    result.setTotalRecords(this.startRecord + resultList.size());
                }
            }

            // Releases the page cursor and statement before the count query runs; the second close
            // in finally then finds them already closed.
            close(rs, stmt);

            if (this.forceTotalCount && result.getTotalRecords() < 0) {
                String countSql = getCountSql(getCurrentDBType(), sql);

                ResultSet countRs = null;
                PreparedStatement countStmt = getConnection().prepareStatement(countSql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
                try {
                    setParameters(countStmt, params);
                    countRs = countStmt.executeQuery();
                    // A COUNT query returns a single row, so the result of next() is not checked.
                    countRs.next();
                    result.setTotalRecords(countRs.getLong(1));
                }
                finally {
                    close(countRs, countStmt);
                }
            }

            result.setResults(resultList);
        }
        catch (SQLException e) {
            // The message gains a prefix, and the original exception is kept as the cause.
            SQLException ex = new SQLException("Error restoring objects : " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * @param stmt
     * @param params
     * @throws SQLException
     */
    protected abstract void setParameters(PreparedStatement stmt, List<Object> params) throws SQLException;

    /**
     * @param rs
     * @param stmt
     */
    protected void close(ResultSet rs, PreparedStatement stmt) {
        // Close failures are logged and swallowed, so the statement still gets closed and no close
        // error replaces the outcome of the query.
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                log.warn("Unable to close result set: " + e.getMessage(), e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                log.warn("Unable to close stmt: " + e.getMessage(), e);
            }
        }
    }

}
