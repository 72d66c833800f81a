package com.torrotix.ubuild.domain.persistent;

/**
 * Subclasses should return the table name of a given class.
 */
public abstract class TableNamingStrategy {
    /**
     * @param clazz The class for which the table name is required.
     * @return The table name
     */
    public abstract String getTableNameFor(Class clazz);
}
