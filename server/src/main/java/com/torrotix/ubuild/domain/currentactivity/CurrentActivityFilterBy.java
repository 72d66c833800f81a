/*
 * Lists the kinds of current-activity filter criteria, each with a display name; Workflow displays
 * as "Process", so valueByName("Process") finds Workflow while valueOf("Process") fails.
 */
package com.torrotix.ubuild.domain.currentactivity;

public enum CurrentActivityFilterBy {
    Context("Context"),
    Project("Project"),
    Workflow("Process"),
    Status("Status"),
    Stamp("Stamp"),
    Priority("Priority");
    
    private final String name;

    /**
     * Matches display names ignoring case; an unknown or null name returns null.
     */
    public static CurrentActivityFilterBy valueByName(String name) {
        for (CurrentActivityFilterBy filterBy : CurrentActivityFilterBy.values()) {
            if (filterBy.getName().equalsIgnoreCase(name)) {
                return filterBy;
            }
        }
        return null;
    }
    
    CurrentActivityFilterBy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
