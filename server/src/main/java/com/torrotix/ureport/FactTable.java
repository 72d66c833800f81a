package com.torrotix.ureport;

import java.util.List;

/**
 * A table of facts: each row records one event, with references to the dimension rows describing it.
 */
public interface FactTable {
    String getName();

    Query createQuery();

    /**
     * @return the table's columns, in the table's order
     */
    List<Column> getColumns();

    /**
     * @return the column, or null if the table has none of that name
     */
    Column getColumnByName(String name);

    /**
     * Adds one row per Values, finding or adding the dimension rows they refer to.
     */
    void createFacts(ValuesList valuesList);
}
