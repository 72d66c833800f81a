package com.torrotix.ureport;

/**
 * A table of descriptions that facts (or other dimensions) refer to. Equal descriptions share one row.
 */
public interface Dimension {
    String getName();

    Query createQuery();

    Column getIdColumn();

    /**
     * Finds or adds one row for each Values.
     */
    void populateDimensions(ValuesList valuesList);
}
