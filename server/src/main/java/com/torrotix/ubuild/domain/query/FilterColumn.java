/*
 * Pairs a SortColumn with the string value to filter on; QueryFilter.addFilterColumn creates these
 * and keeps them in insertion order.
 */
package com.torrotix.ubuild.domain.query;

public class FilterColumn {
    
    private SortColumn column;
    private String value;
    
    public FilterColumn(SortColumn column, String value) {
        this.column = column;
        this.value = value;
    }

    /**
     * GETTERS
     */
    public SortColumn getColumn() {
        return column;
    }
    public String getValue() {
        return value;
    }

}
