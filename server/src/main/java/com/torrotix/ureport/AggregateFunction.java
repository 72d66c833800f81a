package com.torrotix.ureport;

/**
 * What a query does with the values of one column. DISTINCT makes the whole result distinct; the
 * others fold the rows of each group (the rows sharing all plain columns) into one value. A column
 * with a function is named "FUNCTION(PATH)", e.g. "AVG(DURATION)".
 */
public enum AggregateFunction {
    COUNT,
    COUNT_DISTINCT,
    DISTINCT,
    AVG
}
