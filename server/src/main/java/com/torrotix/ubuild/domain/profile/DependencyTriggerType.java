/*
 * Lists the three ways a dependency can be triggered, each with a numeric id and a display label.
 * getForId maps a stored id back to its constant, and the is-methods test for one constant by
 * identity.
 */
package com.torrotix.ubuild.domain.profile;

public enum DependencyTriggerType {
    UseExisting (1, "Use Existing"),
    Pull (2, "Pull"),
    Push (3, "Push");
    
    private final int id;
    private final String description;
    
    /**
     * Scans values() in order and returns the first constant whose id matches. It returns null for
     * an id with no constant, such as 0 or 4, so callers must check the result.
     */
    public static DependencyTriggerType getForId(final int id) {
        for (DependencyTriggerType depType : DependencyTriggerType.values()) {
            if (id == depType.getId()) {
                return depType;
            }
        }
        return null;
    }
    
    DependencyTriggerType(int id, String description) {
        this.id = id;
        this.description = description;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * The name and the description are the same string, for example "Use Existing" for
     * UseExisting.
     */
    public String getName() {
        return getDescription();
    }
    
    public String getDescription() {
        return description;
    }

    public boolean isPush() {
        return this == Push;
    }
    
    public boolean isPull() {
        return this == Pull;
    }
    
    public boolean isUseExisting() {
        return this == UseExisting;
    }
}
