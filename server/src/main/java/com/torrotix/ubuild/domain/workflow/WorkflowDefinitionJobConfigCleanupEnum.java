/*
 * Defines the cleanup choices for a workflow node, each paired with a display name that getEnum
 * maps back to its constant.
 */
package com.torrotix.ubuild.domain.workflow;

/**
 * Cleanup choice for a workflow node. Each constant carries a display name.
 */
public enum WorkflowDefinitionJobConfigCleanupEnum {
    ALWAYS("Always"),
    NEVER("Never"),
    ON_FAILURE("On Failure"),
    ON_SUCCESS("On Success")
    ;

    private final String name;

    /**
     * Matches the display name exactly and case-sensitively, so "On Failure" gives ON_FAILURE but
     * "ON_FAILURE" or null gives null.
     */
    public static WorkflowDefinitionJobConfigCleanupEnum getEnum(String value) {
        WorkflowDefinitionJobConfigCleanupEnum result = null;
        for (WorkflowDefinitionJobConfigCleanupEnum cleanupEnum : values()) {
            if (cleanupEnum.getName().equals(value)) {
                result = cleanupEnum;
                break;
            }
        }
        return result;
    }

    private WorkflowDefinitionJobConfigCleanupEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
