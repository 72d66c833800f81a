/*
 * Names one column by its table and column name, both fixed at construction.
 */
package com.torrotix.ureport;

/**
 * A column of a reporting table.
 */
public class Column {
    private final String tableName;
    private final String name;

    public Column(String tableName, String name) {
        this.tableName = tableName;
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Gives the qualified form "TABLE.COLUMN", e.g. table BUILD and column ID give "BUILD.ID".
        return tableName + "." + name;
    }
}
