/*
 * Lists the states a build request can be in, each carrying a display name, a complete flag and
 * two color strings. The first four constants are unfinished states and the last five are complete
 * ones. ContextStatusEnum.forRequest reads the flag to decide whether a batch is still running,
 * and getEnum maps a stored display name back to its constant.
 */
package com.torrotix.ubuild.domain.buildrequest;

/**
 * Enumeration of build request statuses.
 * 
 */
public enum BuildRequestStatusEnum {
    
    DELAYED_BUILD("Delayed Build", false, "#FFCC66", "#7c633c"), 
    DETERMINING_QUIET_PERIOD("Determining Quiet Period", false, "#f6f4d8", "#838976"),
    RESTARTING("Restarting", false, "#f6f4d8", "#838976"),
    WAITING_ON_DEPENDENCY("Waiting On Dependency", false, "lightgray", "#686868"),

    // complete
    BUILD_LIFE_NOT_NEEDED("New Build Life Not Needed", true, "lightgray", "#686868"), 
    BUILD_LIFE_CREATED("Created New Build Life", true, "#c7e094", "#616d33"),
    FAILED("Failed", true, "#E29797", "#875346"),
    MERGED("Merged", true, "lightgray", "#686868"), 
    STARTED_WORKFLOW("Started Workflow", true, "#c7e094", "#616d33");

    private final String name;

    private final boolean complete;

    private final String color;

    private final String secondaryColor;


    /**
     * Matches on the display name, not the constant name: getEnum("Failed") gives FAILED while
     * getEnum("FAILED") finds nothing, and an unmatched or null value returns null.
     */
    public static BuildRequestStatusEnum getEnum(String value) {
        BuildRequestStatusEnum result = null;
        for (BuildRequestStatusEnum status : values()) {
            if (status.getName().equals(value)) {
                result = status;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a fresh array of all nine statuses on each call, in an order that differs from
     * declaration order and so from values().
     */
    public static BuildRequestStatusEnum[] getEnumTypes() {
        return new BuildRequestStatusEnum[] {
                BUILD_LIFE_NOT_NEEDED, 
                BUILD_LIFE_CREATED, 
                DELAYED_BUILD, 
                DETERMINING_QUIET_PERIOD, 
                FAILED, 
                MERGED, 
                RESTARTING, 
                STARTED_WORKFLOW, 
                WAITING_ON_DEPENDENCY};
    }

    BuildRequestStatusEnum(String name, boolean complete, String color, String secondaryColor) {
        this.name = name;
        this.complete = complete;
        this.color = color;
        this.secondaryColor = secondaryColor;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getName() {
        return name;
    }
    
    public String getColor() {
        return color;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }
}
