package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * A reporting table, described by the database's own metadata: its columns, its primary key (the
 * id column, "ID" if none is declared) and its foreign keys. A column with a foreign key to
 * another reporting table is a reference; its name is the role used in column paths.
 */
public class DatabaseTable implements FactTable, Dimension {
    private final String name;
    private final String idColumn;
    /** column name to the referenced table's name, or null for a plain column */
    private final Map<String, String> columns;
    private final DataSource dataSource;
    private final DatabaseType databaseType;
    private final DimensionFactory tables;
    private final DatabaseFactCreator factCreator;

    private DatabaseTable(String name, String idColumn, Map<String, String> columns, DataSource dataSource,
            DatabaseType databaseType, DimensionFactory tables, DatabaseFactCreator factCreator) {
        this.name = name;
        this.idColumn = idColumn;
        this.columns = columns;
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        this.tables = tables;
        this.factCreator = factCreator;
    }

    /**
     * @return the table, or null if the database has no table of that name
     */
    static DatabaseTable load(String name, DataSource dataSource, DatabaseType databaseType,
            DimensionFactory tables, DatabaseFactCreator factCreator) {
        try {
            Connection connection = dataSource.getConnection();
            try {
                DatabaseMetaData metaData = connection.getMetaData();
                String catalog = connection.getCatalog();
                // no schema filter: commons-dbcp 1.4's pooled connections lack getSchema()
                String schema = null;
                for (String tableName : new String[] {name, name.toUpperCase(), name.toLowerCase()}) {
                    Map<String, String> columns = new LinkedHashMap<String, String>();
                    ResultSet rs = metaData.getColumns(catalog, schema, tableName, null);
                    try {
                        while (rs.next()) {
                            columns.put(rs.getString("COLUMN_NAME"), null);
                        }
                    }
                    finally {
                        rs.close();
                    }
                    if (columns.isEmpty()) {
                        continue;
                    }
                    String idColumn = "ID";
                    rs = metaData.getPrimaryKeys(catalog, schema, tableName);
                    try {
                        if (rs.next()) {
                            idColumn = rs.getString("COLUMN_NAME");
                        }
                    }
                    finally {
                        rs.close();
                    }
                    rs = metaData.getImportedKeys(catalog, schema, tableName);
                    try {
                        while (rs.next()) {
                            columns.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
                        }
                    }
                    finally {
                        rs.close();
                    }
                    return new DatabaseTable(tableName, idColumn, columns, dataSource, databaseType, tables, factCreator);
                }
                return null;
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Unable to read the reporting table " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lists the reporting tables of the database: the dimensions are the tables named "..._DIM",
     * the fact tables are the other tables that refer to a dimension, directly or through other
     * fact tables.
     * @return the dimensions' names if dimensions is true, else the fact tables' names, in name order
     */
    static List<String> listNames(DataSource dataSource, boolean dimensions) {
        try {
            Connection connection = dataSource.getConnection();
            try {
                DatabaseMetaData metaData = connection.getMetaData();
                String catalog = connection.getCatalog();
                // no schema filter: commons-dbcp 1.4's pooled connections lack getSchema()
                String schema = null;
                TreeSet<String> dimensionNames = new TreeSet<String>();
                ResultSet rs = metaData.getTables(catalog, schema, "%", new String[] {"TABLE"});
                try {
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        if (tableName.toUpperCase().endsWith("_DIM")) {
                            dimensionNames.add(tableName);
                        }
                    }
                }
                finally {
                    rs.close();
                }
                if (dimensions) {
                    return new ArrayList<String>(dimensionNames);
                }
                TreeSet<String> factNames = new TreeSet<String>();
                Deque<String> referenced = new ArrayDeque<String>(dimensionNames);
                while (!referenced.isEmpty()) {
                    rs = metaData.getExportedKeys(catalog, schema, referenced.pop());
                    try {
                        while (rs.next()) {
                            String tableName = rs.getString("FKTABLE_NAME");
                            if (!dimensionNames.contains(tableName) && factNames.add(tableName)) {
                                referenced.add(tableName);
                            }
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                return new ArrayList<String>(factNames);
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Unable to list the reporting tables: " + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        List<Column> result = new ArrayList<Column>();
        for (String columnName : columns.keySet()) {
            result.add(new Column(name, columnName));
        }
        return result;
    }

    public Column getIdColumn() {
        return new Column(name, idColumn);
    }

    public Column getColumnByName(String columnName) {
        return columns.containsKey(columnName) ? new Column(name, columnName) : null;
    }

    public Query createQuery() {
        return new DatabaseQuery(this, dataSource, databaseType);
    }

    public void createFacts(ValuesList valuesList) {
        factCreator.createFacts(this, valuesList);
    }

    public void populateDimensions(ValuesList valuesList) {
        factCreator.populateDimensions(this, valuesList);
    }

    String getIdColumnName() {
        return idColumn;
    }

    /**
     * @throws IllegalArgumentException if the table has no such column
     */
    void checkColumn(String columnName) {
        if (!columns.containsKey(columnName)) {
            throw new IllegalArgumentException("The reporting table " + name + " has no column " + columnName + ".");
        }
    }

    /**
     * @return the name of the table the reference column points to
     * @throws IllegalArgumentException if the column is not a reference
     */
    String getReferencedTableName(String role) {
        String tableName = columns.get(role);
        if (tableName == null) {
            throw new IllegalArgumentException("The column " + role + " of reporting table " + name
                    + " is not a reference to another table.");
        }
        return tableName;
    }

    DatabaseTable getReferencedTable(String role) {
        return (DatabaseTable) tables.getDimension(getReferencedTableName(role));
    }

    @Override
    public String toString() {
        return name;
    }
}
