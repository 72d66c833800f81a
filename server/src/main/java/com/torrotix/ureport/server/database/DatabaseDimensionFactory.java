/*
 * Serves reporting tables as dimensions. Names come from DatabaseTable.listNames with its
 * dimension flag set. Each table is read from database metadata the first time it is asked for and
 * kept afterwards. The factory hands itself and one shared DatabaseFactCreator to every table it
 * loads.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Gives the reporting tables of a database as dimensions; each table's metadata is read once.
 */
public class DatabaseDimensionFactory implements DimensionFactory {
    private final DataSource dataSource;
    private final DatabaseType databaseType;
    private final DatabaseFactCreator factCreator;
    /**
     * Keyed by the name as requested, so "sales_dim" and "SALES_DIM" can hold separate entries for
     * one table.
     */
    private final Map<String, DatabaseTable> dimensions = new ConcurrentHashMap<String, DatabaseTable>();

    public DatabaseDimensionFactory(DataSource dataSource, DatabaseType databaseType) {
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        this.factCreator = new DatabaseFactCreator(dataSource, this);
    }

    public List<String> getDimensionNames() {
        return DatabaseTable.listNames(dataSource, true);
    }

    public Dimension getDimension(String name) {
        DatabaseTable table = dimensions.get(name);
        if (table == null) {
            table = DatabaseTable.load(name, dataSource, databaseType, this, factCreator);
            if (table != null) {
                // When two threads miss at once, both load the table, but putIfAbsent keeps the
                // first and the other caller returns it. An unknown name gives null and is never
                // cached.
                DatabaseTable existing = dimensions.putIfAbsent(name, table);
                if (existing != null) {
                    table = existing;
                }
            }
        }
        return table;
    }
}
