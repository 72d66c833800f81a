/*
 * Lists the columns that a query can sort or filter on, each tied to the external name it is
 * looked up by.
 */
package com.torrotix.ubuild.domain.query;

public enum SortColumn {
    NAME ("name"),
    DESCRIPTION ("description"),
    INACTIVE ("inactive"),
    ACTUAL_NAME ("actualName"),
    EMAIL("email"),
    AUTH_REALM_ID ("realm");

    private String name;
    
    SortColumn(String jsonName) {
        this.name = jsonName;
    }
    
    /**
     * Searches the values linearly by external name and returns null when none matches; for
     * example, "realm" yields AUTH_REALM_ID.
     */
    public static SortColumn getEnum(String jsonName) {
        SortColumn result = null;
        for(SortColumn column : SortColumn.values()) {
            if(column.name.equals(jsonName)) {
                result = column;
                break;
            }
        }
        return result;
    }
}
