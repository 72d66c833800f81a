package com.torrotix.ubuild.domain.trigger.postprocess;

/**
 * This enum defines the possible trigger conditions for post process triggers.
 */
public enum PostProcessTriggerConditionEnum {
    ALWAYS("Always"), 
    ON_SUCCESS("On Success"),
    ON_FAILURE("On Failure");
    
    private String displayName = null;
    
    private PostProcessTriggerConditionEnum(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * Returns the display text, such as "On Success", not the constant name that name() returns.
     */
    public String getName() {
        return this.displayName;
    }
}
