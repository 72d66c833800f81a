/*
 * Lists the three groupings for current activity, and each one's name is the same as its constant
 * name.
 */
package com.torrotix.ubuild.domain.currentactivity;

public enum CurrentActivityGroupBy {
    Context("Context"),
    Project("Project"),
    Stamp("Stamp");
    
    private final String name;
    
    
    /**
     * Matching ignores case, so "project" gives Project. An unmatched name, including null,
     * returns null instead of throwing.
     */
    public static CurrentActivityGroupBy valueByName(String name) {
        for (CurrentActivityGroupBy groupBy : values()) {
            if (groupBy.getName().equalsIgnoreCase(name)) {
                return groupBy;
            }
        }
        
        return null;
    }
    
    
    CurrentActivityGroupBy(String name) {
        this.name = name;
    }
    
    
    public String getName() {
        return this.name;
    }
}
