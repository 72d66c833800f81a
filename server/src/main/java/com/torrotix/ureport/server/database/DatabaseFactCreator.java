/*
 * Writes rows into reporting tables over JDBC. createFacts always inserts, while
 * populateDimensions inserts only rows it cannot find. Both pass through rowValues, which strips
 * the role off each dotted key and recursively finds or creates the referenced row. A path such as
 * "store.city.name" therefore writes the deepest table first, and each id moves up into its
 * parent's reference column. Each public call uses one connection, commits at its end unless
 * auto-commit is on, and wraps SQLException in IllegalStateException.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Writes rows of reporting tables. A value under "ROLE.PATH" belongs to the row that the ROLE
 * reference column points to: that row is looked up by all of its given values (references
 * included) and added when there is none, and its id goes into the ROLE column. New rows get a
 * random UUID as id.
 */
public class DatabaseFactCreator {
    private final DataSource dataSource;
    /**
     * Resolves the table behind a reference column, so every table reached through a role must be
     * known to this factory.
     */
    private final DimensionFactory dimensionFactory;

    public DatabaseFactCreator(DataSource dataSource, DimensionFactory dimensionFactory) {
        this.dataSource = dataSource;
        this.dimensionFactory = dimensionFactory;
    }

    /**
     * Adds one row to the table for each Values.
     */
    public void createFacts(DatabaseTable table, ValuesList valuesList) {
        try {
            Connection connection = dataSource.getConnection();
            try {
                for (Values values : valuesList) {
                    // Referenced rows created here are committed inside findOrCreate, so they stay
                    // even if a later insert in this loop fails.
                    insert(connection, table, rowValues(connection, table, values));
                }
                // With auto-commit on, each statement has already taken effect, and an explicit
                // commit is not needed.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Unable to add facts to " + table + ": " + e.getMessage(), e);
        }
    }

    /**
     * Finds or adds one row of the table for each Values.
     */
    public void populateDimensions(DatabaseTable table, ValuesList valuesList) {
        try {
            Connection connection = dataSource.getConnection();
            try {
                for (Values values : valuesList) {
                    findOrCreate(connection, table, values);
                }
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Unable to add dimensions to " + table + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the table's column values for the given values, with references resolved to ids
     */
    private Map<String, String> rowValues(Connection connection, DatabaseTable table, Map<String, String> values)
    throws SQLException {
        // Insertion order keeps the generated SQL in the order of the given keys.
        Map<String, String> row = new LinkedHashMap<String, String>();
        Map<String, Values> referenced = new LinkedHashMap<String, Values>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            // Splits at the first dot only: "store.city.name" gives role "store" and passes
            // "city.name" down, and the recursive call handles the remaining dots.
            int dot = key.indexOf('.');
            if (dot < 0) {
                // An unknown plain key throws IllegalArgumentException, which is not an
                // SQLException and reaches the caller unwrapped.
                table.checkColumn(key);
                row.put(key, entry.getValue());
            }
            else {
                String role = key.substring(0, dot);
                Values roleValues = referenced.get(role);
                if (roleValues == null) {
                    roleValues = new Values();
                    referenced.put(role, roleValues);
                }
                roleValues.put(key.substring(dot + 1), entry.getValue());
            }
        }
        for (Map.Entry<String, Values> entry : referenced.entrySet()) {
            DatabaseTable referencedTable =
                (DatabaseTable) dimensionFactory.getDimension(table.getReferencedTableName(entry.getKey()));
            if (referencedTable == null) {
                throw new IllegalStateException("The table that " + table + "." + entry.getKey() + " refers to is missing.");
            }
            // References are resolved after the plain keys, so if both "store" and "store.name"
            // are given, the resolved id replaces the plain value.
            row.put(entry.getKey(), findOrCreate(connection, referencedTable, entry.getValue()));
        }
        return row;
    }

    private String findOrCreate(Connection connection, DatabaseTable table, Map<String, String> values)
    throws SQLException {
        // Resolving references first means that referenced rows exist before this lookup, and the
        // WHERE clause matches on their ids.
        Map<String, String> row = rowValues(connection, table, values);
        StringBuilder sql = new StringBuilder("SELECT ").append(table.getIdColumnName())
                .append(" FROM ").append(table.getName());
        List<String> parameters = new ArrayList<String>();
        String separator = " WHERE ";
        // Null values need IS NULL because "= ?" bound to null matches nothing. For example,
        // {NAME: "Oslo", REGION: null} gives "WHERE NAME = ? AND REGION IS NULL" with one
        // parameter. An empty map gives no WHERE, so any existing row matches.
        for (Map.Entry<String, String> entry : row.entrySet()) {
            sql.append(separator).append(entry.getKey());
            if (entry.getValue() == null) {
                sql.append(" IS NULL");
            }
            else {
                sql.append(" = ?");
                parameters.add(entry.getValue());
            }
            separator = " AND ";
        }
        // one writer at a time per table, so equal rows are not added twice by this server
        synchronized (table) {
            PreparedStatement statement = connection.prepareStatement(sql.toString());
            try {
                for (int i = 0; i < parameters.size(); i++) {
                    statement.setString(i + 1, parameters.get(i));
                }
                ResultSet rs = statement.executeQuery();
                try {
                    // When several rows match, the id of the first row returned is used.
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                statement.close();
            }
            // Inserting and committing before the lock is released makes the new row visible to
            // the next lookup on another connection.
            String id = insert(connection, table, row);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            return id;
        }
    }

    private String insert(Connection connection, DatabaseTable table, Map<String, String> row) throws SQLException {
        // The id is always a fresh random UUID string, bound as the first parameter.
        String id = UUID.randomUUID().toString();
        // The id column comes first, so the i-th value of the row binds to marker i + 2.
        StringBuilder columns = new StringBuilder(table.getIdColumnName());
        StringBuilder markers = new StringBuilder("?");
        for (String column : row.keySet()) {
            columns.append(", ").append(column);
            markers.append(", ?");
        }
        PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + table.getName() + " (" + columns + ") VALUES (" + markers + ")");
        try {
            statement.setString(1, id);
            int index = 2;
            // Every value, numbers included, is bound with setString. values() iterates in the
            // same order as keySet() above, so each value lands on its column.
            for (String value : row.values()) {
                statement.setString(index++, value);
            }
            statement.executeUpdate();
        }
        finally {
            statement.close();
        }
        return id;
    }
}
