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

    public static WorkflowStatusEnum getEnum(String value) {
        WorkflowStatusEnum result = null;
        for (WorkflowStatusEnum workflowStatusEnum : WorkflowStatusEnum.values()) {
            if (workflowStatusEnum.getName().equals(value)) {
                result = workflowStatusEnum;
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
