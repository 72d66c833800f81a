/*
 * Serves reporting tables as fact tables. Names come from DatabaseTable.listNames with the
 * dimension flag cleared, and each table is loaded on first request and kept under the requested
 * name. Each table gets the shared dimension factory instead of this one, so its references
 * resolve to cached dimension instances, and its rows are written through the given fact creator.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Gives the reporting tables of a database as fact tables; each table's metadata is read once.
 * The tables they refer to come from the dimension factory.
 */
public class DatabaseFactTableFactory implements FactTableFactory {
    private final DataSource dataSource;
    private final DimensionFactory dimensionFactory;
    private final DatabaseFactCreator factCreator;
    private final DatabaseType databaseType;
    private final Map<String, DatabaseTable> factTables = new ConcurrentHashMap<String, DatabaseTable>();

    public DatabaseFactTableFactory(DataSource dataSource, DimensionFactory dimensionFactory,
            DatabaseFactCreator factCreator, DatabaseType databaseType) {
        this.dataSource = dataSource;
        this.dimensionFactory = dimensionFactory;
        this.factCreator = factCreator;
        this.databaseType = databaseType;
    }

    public List<String> getFactTableNames() {
        return DatabaseTable.listNames(dataSource, false);
    }

    public FactTable getFactTable(String name) {
        DatabaseTable table = factTables.get(name);
        if (table == null) {
            table = DatabaseTable.load(name, dataSource, databaseType, dimensionFactory, factCreator);
            if (table != null) {
                // Two threads loading the same name at once each keep the instance they loaded,
                // and the later put replaces the earlier one. An unknown name gives null and is
                // never cached.
                factTables.put(name, table);
            }
        }
        return table;
    }
}
