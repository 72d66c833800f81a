package com.torrotix.ureport;

import java.util.List;

/**
 * A table of descriptions that facts (or other dimensions) refer to. Equal descriptions share one row.
 */
public interface Dimension {
    String getName();

    Query createQuery();

    /**
     * @return the table's columns, in the table's order
     */
    List<Column> getColumns();

    Column getIdColumn();

    /**
     * Finds or adds one row for each Values.
     */
    void populateDimensions(ValuesList valuesList);
}
