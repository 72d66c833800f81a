/*
 * Collects the parts of a query and turns them into SQL only when run is called. Scope resolves
 * each dotted path by walking reference columns, so paths sharing a prefix reuse one join. run
 * assembles the select list, derived-table joins, WHERE, GROUP BY and ORDER BY, binds every value
 * as a string parameter, and skips rows to reach the requested page. With paging on, a second
 * statement counts every row.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.criteria.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.JoinType;
import javax.sql.DataSource;

/**
 * A query on one reporting table, run as one SQL statement. The tables a column path reaches are
 * joined (left outer) through their reference columns. A joined query becomes a derived table
 * joined on its join column; functions on its columns apply in the outer statement, so they fold
 * rows across the join. When a function other than DISTINCT is used, the rows are grouped by the
 * plain columns.
 */
class DatabaseQuery implements Query {

    private static class Selected {
        final String path;
        final AggregateFunction function;

        Selected(String path, AggregateFunction function) {
            this.path = path;
            this.function = function;
        }

        /** the result column name for the path as seen from the outer query */
        String name(String path) {
            // For example, "store.city" gives "store_city", and with COUNT it gives
            // "COUNT(store_city)". The path is a parameter so that joinSql can put the join name
            // in front.
            String name = path.replace('.', '_');
            return function == null ? name : function.name() + "(" + name + ")";
        }
    }

    private static class Order {
        final String path;
        final OrderDirection direction;

        Order(String path, OrderDirection direction) {
            this.path = path;
            this.direction = direction;
        }
    }

    private static class Join {
        final String name;
        final Column column;
        final DatabaseQuery query;
        final Column joinColumn;
        final JoinType joinType;

        Join(String name, Column column, DatabaseQuery query, Column joinColumn, JoinType joinType) {
            this.name = name;
            this.column = column;
            this.query = query;
            this.joinColumn = joinColumn;
            this.joinType = joinType;
        }
    }

    /**
     * Turns the paths of this query into SQL: its table under one alias, and the tables the paths
     * reach under aliases derived from it.
     */
    private class Scope {
        final String alias;
        /**
         * Keyed by the whole prefix with its trailing dot ("store." or "store.city."), so the same
         * role reached along different paths gets its own join.
         */
        final Map<String, String> aliases = new HashMap<String, String>();
        /**
         * run and joinSql put these clauses into the SQL only after every path of the scope has
         * been resolved, since each new path can still add joins.
         */
        final StringBuilder joins = new StringBuilder();

        Scope(String alias) {
            this.alias = alias;
        }

        String column(String path) {
            // Example from alias t0: "store.city.name" joins t0_1 on t0.store, then t0_2 on
            // t0_1.city, and returns "t0_2.name".
            String[] parts = path.trim().split("\\.");
            DatabaseTable current = table;
            String currentAlias = alias;
            String prefix = "";
            for (int i = 0; i < parts.length - 1; i++) {
                prefix += parts[i] + ".";
                // A middle part that is not a reference column throws IllegalArgumentException.
                DatabaseTable next = current.getReferencedTable(parts[i]);
                String nextAlias = aliases.get(prefix);
                if (nextAlias == null) {
                    // Numbering by the count of aliases already made keeps aliases unique however
                    // the paths branch.
                    nextAlias = alias + "_" + (aliases.size() + 1);
                    aliases.put(prefix, nextAlias);
                    joins.append(" LEFT OUTER JOIN ").append(next.getName()).append(' ').append(nextAlias)
                            .append(" ON ").append(currentAlias).append('.').append(parts[i])
                            .append(" = ").append(nextAlias).append('.').append(next.getIdColumnName());
                }
                current = next;
                currentAlias = nextAlias;
            }
            // An unknown last part throws IllegalArgumentException before any SQL is run.
            current.checkColumn(parts[parts.length - 1]);
            return currentAlias + "." + parts[parts.length - 1];
        }

        /** a path, or paths and quoted texts joined with "+" */
        String expression(String expression) {
            List<String> operands = new ArrayList<String>();
            int start = 0;
            boolean quoted = false;
            // Running to length inclusive flushes the last operand. Each quote toggles the quoted
            // flag, so "first + ' + ' + last" gives three operands. An operand starting with a
            // quote goes into the SQL text as written, and the others are resolved as paths.
            for (int i = 0; i <= expression.length(); i++) {
                if (i == expression.length() || (!quoted && expression.charAt(i) == '+')) {
                    String operand = expression.substring(start, i).trim();
                    operands.add(operand.startsWith("'") ? operand : column(operand));
                    start = i + 1;
                }
                else if (expression.charAt(i) == '\'') {
                    quoted = !quoted;
                }
            }
            return databaseType.concat(operands);
        }

        String criteria(List<Criteria> criteriaList, List<String> parameters) {
            StringBuilder sql = new StringBuilder();
            for (Criteria criteria : criteriaList) {
                String expression = expression(criteria.getPath());
                // Criteria are joined with AND, and an empty list gives "", after which callers
                // add no WHERE.
                sql.append(sql.length() == 0 ? "" : " AND ");
                if (criteria.getOperator() == Criteria.Operator.IS_NULL) {
                    sql.append(expression).append(" IS NULL");
                }
                else if (criteria.getOperator() == Criteria.Operator.IN && criteria.getValues().isEmpty()) {
                    // nothing is in an empty list
                    sql.append("1 = 0");
                }
                else if (criteria.getOperator() == Criteria.Operator.IN) {
                    sql.append(expression).append(" IN (");
                    for (int i = 0; i < criteria.getValues().size(); i++) {
                        sql.append(i == 0 ? "?" : ", ?");
                    }
                    sql.append(')');
                    // Parameters are appended in the same order as their "?" markers are written,
                    // which prepare relies on when it binds by position.
                    parameters.addAll(criteria.getValues());
                }
                else {
                    // Other operators take their SQL text from the operator, followed by one
                    // marker, and all their values are added as parameters.
                    sql.append(expression).append(' ').append(criteria.getOperator().getSql()).append(" ?");
                    parameters.addAll(criteria.getValues());
                }
            }
            return sql.toString();
        }
    }

    private final DatabaseTable table;
    private final DataSource dataSource;
    private final DatabaseType databaseType;
    /**
     * An empty list means every column; run then fills it through addAllColumns.
     */
    private final List<Selected> columns = new ArrayList<Selected>();
    private final List<Criteria> criteria = new ArrayList<Criteria>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<Join> joins = new ArrayList<Join>();
    /**
     * Zero or less turns paging off. page counts from 1.
     */
    private int pageSize = 0;
    private int page = 1;
    /**
     * The tables on the current addAllColumns path, used as a stack.
     */
    private final List<DatabaseTable> expanding = new ArrayList<DatabaseTable>();

    DatabaseQuery(DatabaseTable table, DataSource dataSource, DatabaseType databaseType) {
        this.table = table;
        this.dataSource = dataSource;
        this.databaseType = databaseType;
    }

    public void addQueryColumn(String path) {
        addQueryColumn(path, null);
    }

    public void addQueryColumn(String path, AggregateFunction function) {
        columns.add(new Selected(path, function));
    }

    public void addCriteria(Criteria criteria) {
        this.criteria.add(criteria);
    }

    public void orderBy(String path, OrderDirection direction) {
        orders.add(new Order(path, direction));
    }

    public void join(String name, Column column, Query query, Column joinColumn) {
        join(name, column, query, joinColumn, JoinType.INNER);
    }

    public void join(String name, Column column, Query query, Column joinColumn, JoinType joinType) {
        DatabaseQuery joined = (DatabaseQuery) query;
        // joinSql renders only the joined query's columns, orders and criteria, so joins of its
        // own would be dropped.
        if (!joined.joins.isEmpty()) {
            throw new IllegalArgumentException("A joined query cannot have joins of its own.");
        }
        joins.add(new Join(name, column, joined, joinColumn, joinType));
    }

    public void setPagination(int pageSize, int page) {
        this.pageSize = pageSize;
        this.page = page;
    }

    public QueryResultList run() {
        List<String> parameters = new ArrayList<String>();
        List<QueryResultColumn> resultColumns = new ArrayList<QueryResultColumn>();
        List<String> select = new ArrayList<String>();
        List<String> groupBy = new ArrayList<String>();
        List<String> orderBy = new ArrayList<String>();
        // Index 0 is set when any column uses DISTINCT. Index 1 is set when any column uses
        // another function, which turns on GROUP BY.
        boolean[] distinctAndGrouped = new boolean[2];

        Scope scope = new Scope("t0");
        // The expanded columns stay in the list, so later runs reuse them without expanding again.
        if (columns.isEmpty()) {
            addAllColumns(table, "");
        }
        for (Selected selected : columns) {
            addSelected(selected, scope.expression(selected.path), selected.name(selected.path),
                    select, resultColumns, groupBy, distinctAndGrouped);
        }
        StringBuilder joinSql = new StringBuilder();
        // Joins are aliased j1, j2 and so on. Their columns follow the main ones in the result.
        // Their criteria parameters are added before the main WHERE's parameters, matching where
        // the derived tables sit in the SQL.
        for (int j = 0; j < joins.size(); j++) {
            joinSql.append(joinSql(joins.get(j), "j" + (j + 1), scope, parameters, select, resultColumns,
                    groupBy, distinctAndGrouped, orderBy));
        }
        String where = scope.criteria(criteria, parameters);
        List<String> mainOrderBy = new ArrayList<String>();
        for (Order order : orders) {
            mainOrderBy.add(orderExpression(order.path, scope, select, resultColumns) + " " + order.direction);
        }
        // Main orders come first, then the joined queries' orders in join order.
        mainOrderBy.addAll(orderBy);

        StringBuilder sql = new StringBuilder("SELECT ").append(distinctAndGrouped[0] ? "DISTINCT " : "")
                .append(String.join(", ", select))
                .append(" FROM ").append(table.getName()).append(' ').append(scope.alias)
                .append(scope.joins).append(joinSql);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        // For example, a plain "region" and AVG on "amount" give GROUP BY over the region
        // expression only.
        if (distinctAndGrouped[1] && !groupBy.isEmpty()) {
            sql.append(" GROUP BY ").append(String.join(", ", groupBy));
        }
        // Kept without ORDER BY for the count statement, since order does not change the count.
        String unordered = sql.toString();
        if (!mainOrderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", mainOrderBy));
        }
        try {
            Connection connection = dataSource.getConnection();
            try {
                List<QueryResult> rows = new ArrayList<QueryResult>();
                // For example, pageSize 20 and page 3 cap the driver at 60 rows, skip the first
                // 40, and return rows 41 to 60.
                int skip = pageSize > 0 ? (page - 1) * pageSize : 0;
                PreparedStatement statement = prepare(connection, sql.toString(), parameters);
                try {
                    if (pageSize > 0) {
                        statement.setMaxRows(page * pageSize);
                    }
                    ResultSet rs = statement.executeQuery();
                    try {
                        for (int row = 0; rs.next(); row++) {
                            if (row >= skip) {
                                String[] values = new String[select.size()];
                                for (int i = 0; i < values.length; i++) {
                                    // Values are read by position, in the order of the select list
                                    // and of the indexes that addSelected recorded.
                                    values[i] = rs.getString(i + 1);
                                }
                                rows.add(new QueryResult(values));
                            }
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                finally {
                    statement.close();
                }
                // Without paging, the total is just the rows read. With paging, a separate COUNT
                // runs over the unordered statement with the same parameters.
                int totalSize = pageSize > 0 ? count(connection, unordered, parameters) : rows.size();
                return new QueryResultList(resultColumns, rows, totalSize, pageSize, page);
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Reporting query failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * Chooses every column of a table, and through each reference column every column of the table
     * it points to (unless that table is already being expanded on the same path), as a query with
     * no chosen columns reads them.
     */
    private void addAllColumns(DatabaseTable from, String prefix) {
        // Because a table is popped when its expansion ends, it is skipped only while it is an
        // ancestor on the current path. For example, a reference cycle A to B to A stops at B's
        // reference, which is still chosen as a plain column. One table reached through two
        // different references is expanded twice.
        expanding.add(from);
        for (Column column : from.getColumns()) {
            String path = prefix + column.getName();
            columns.add(new Selected(path, null));
            DatabaseTable referenced;
            try {
                // The IllegalArgumentException for a non-reference column is how plain columns are
                // told apart from references.
                referenced = from.getReferencedTable(column.getName());
            }
            catch (IllegalArgumentException plainColumn) {
                continue;
            }
            if (!expanding.contains(referenced)) {
                addAllColumns(referenced, path + ".");
            }
        }
        expanding.remove(expanding.size() - 1);
    }

    private void addSelected(Selected selected, String expression, String name, List<String> select,
            List<QueryResultColumn> resultColumns, List<String> groupBy, boolean[] distinctAndGrouped) {
        // COUNT, COUNT_DISTINCT and AVG wrap the expression. DISTINCT or no function leaves it
        // bare and makes it a grouping column.
        if (selected.function == AggregateFunction.COUNT) {
            expression = "COUNT(" + expression + ")";
        }
        else if (selected.function == AggregateFunction.COUNT_DISTINCT) {
            expression = "COUNT(DISTINCT " + expression + ")";
        }
        else if (selected.function == AggregateFunction.AVG) {
            expression = "AVG(" + expression + ")";
        }
        else {
            distinctAndGrouped[0] |= selected.function == AggregateFunction.DISTINCT;
            groupBy.add(expression);
        }
        distinctAndGrouped[1] |= selected.function != null && selected.function != AggregateFunction.DISTINCT;
        // The recorded index is the column's position in the select list, starting at 0.
        resultColumns.add(new QueryResultColumn(name, select.size()));
        select.add(expression);
    }

    /**
     * @return an outer ORDER BY expression for a path, or for the name of a selected column
     */
    private String orderExpression(String path, Scope scope, List<String> select, List<QueryResultColumn> resultColumns) {
        // Only chosen columns with a function are matched by result name. For example,
        // orderBy("COUNT(store.id)") matches the column named "COUNT(store_id)" and reuses its
        // aggregate. Other paths are resolved as expressions.
        String wanted = path.replace('.', '_');
        for (int i = 0; i < columns.size(); i++) {
            if (resultColumns.get(i).getName().equals(wanted) && columns.get(i).function != null) {
                return select.get(i);
            }
        }
        return scope.expression(path);
    }

    private String joinSql(Join join, String alias, Scope outer, List<String> parameters, List<String> select,
            List<QueryResultColumn> resultColumns, List<String> groupBy, boolean[] distinctAndGrouped,
            List<String> orderBy) {
        DatabaseQuery joined = join.query;
        // The scope belongs to the joined query, so paths walk its table, while aliases like
        // "j1_0_1" stay apart from the outer "t0" ones.
        Scope scope = joined.new Scope(alias + "_0");
        joined.table.checkColumn(join.joinColumn.getName());
        List<String> derived = new ArrayList<String>();
        // The outer statement sees only JK and the numbered columns. For example, chosen "amount"
        // with COUNT and an order on "day" give C1 and C2, selected outside as COUNT(j1.C1) and
        // ordered by j1.C2.
        derived.add(scope.alias + "." + join.joinColumn.getName() + " AS JK");
        for (Selected selected : joined.columns) {
            derived.add(scope.expression(selected.path) + " AS C" + derived.size());
            // The result name carries the join name: join "sales" with COUNT on "amount" gives
            // "COUNT(sales_amount)".
            addSelected(selected, alias + ".C" + (derived.size() - 1), selected.name(join.name + "." + selected.path),
                    select, resultColumns, groupBy, distinctAndGrouped);
        }
        for (Order order : joined.orders) {
            derived.add(scope.expression(order.path) + " AS C" + derived.size());
            orderBy.add(alias + ".C" + (derived.size() - 1) + " " + order.direction);
        }
        String where = scope.criteria(joined.criteria, parameters);
        // Only LEFT gives an outer join, and every other JoinType becomes INNER JOIN.
        return (join.joinType == JoinType.LEFT ? " LEFT OUTER JOIN " : " INNER JOIN ")
                + "(SELECT " + String.join(", ", derived) + " FROM " + joined.table.getName() + " " + scope.alias
                + scope.joins + (where.length() > 0 ? " WHERE " + where : "") + ") " + alias
                + " ON " + outer.column(join.column.getName()) + " = " + alias + ".JK";
    }

    private int count(Connection connection, String sql, List<String> parameters) throws SQLException {
        // Wraps the statement as derived table "c". The parameters are bound in the same order as
        // for the full statement.
        PreparedStatement statement = prepare(connection, "SELECT COUNT(*) FROM (" + sql + ") c", parameters);
        try {
            ResultSet rs = statement.executeQuery();
            try {
                // COUNT(*) without grouping yields exactly one row, so the result of next() is not
                // checked.
                rs.next();
                return rs.getInt(1);
            }
            finally {
                rs.close();
            }
        }
        finally {
            statement.close();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<String> parameters)
    throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // Every parameter is bound as a string, at positions starting from 1.
        for (int i = 0; i < parameters.size(); i++) {
            statement.setString(i + 1, parameters.get(i));
        }
        return statement;
    }
}
