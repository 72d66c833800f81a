package com.torrotix.ubuild.domain.workflow;

/**
 * Weight ranks severity for compare(): FAILED 4, ERROR 3, COMPLETE_WARN 2, COMPLETE 1. ABORTED and
 * all unfinished statuses have weight 0, so they never outrank a finished result.
 */
public enum WorkflowStatusEnum {
    /**
     * The workflow executed and succeeded.
     */
    COMPLETE("Complete", "#c7e094", "#616d33", true, 1),
    /**
     * The workflow executed and succeeded with warning.
     */
    COMPLETE_WARN("Complete (Warning)", "#f4e48f", "#8e8332", true, 2),
    /**
     * The workflow executed and failed = red
     */
    FAILED("Failed", "#E29797", "#875346", true, 4),
    /**
     * The workflow failed to execute. = red
     */
    ERROR("Error", "#e29797", "#875346", true, 3),
    /**
     * The workflow was aborted. = grey
     */
    ABORTED("Aborted", "lightgray", "#686868", true, 0),
    /**
     * The workflow is still sitting on the scheduling queue. = grey
     */
    QUEUED("Queued", "lightgray", "#686868", false, 0),
    /**
     * The workflow is executing.
     */
    RUNNING("Running", "#f6f4d8", "#838976", false, 0),
    /**
     * The workflow is suspended.
     */
    SUSPENDED("Suspended", "#FFCC66", "#7c633c", false, 0),
    /**
     * The workflow is waiting for agents to come online = grey
     */
    WAITING_ON_AGENTS("Waiting on Agents", "lightgray", "#686868", false, 0),
    RESTARTING("Restarting", "#f6f4d8", "#838976", false, 0);
    
    // static
    
    /**
     * Returns the enum for an input name, null if not found.
     */
    public static WorkflowStatusEnum getEnum(String val) {
        // Matches the readable name, not the constant name, and is case-sensitive. For example,
        // "Complete (Warning)" finds COMPLETE_WARN, but "COMPLETE_WARN" gives null.
        WorkflowStatusEnum result = null;
        for (WorkflowStatusEnum e : WorkflowStatusEnum.values()) {
            if (e.getName().equals(val)) {
                result = e;
                break;
            }
        }
        return result;
    }
    
    // instance
    
    private final String name;
    private final String color;
    private final String secondaryColor;
    private final boolean isDone;
    private int weight = 0;
    
    /**
     * Constructor.
     */
    WorkflowStatusEnum(String name, String color, String secondaryColor, boolean isDone, int weight) {
        this.name = name;
        this.color = color;
        this.secondaryColor = secondaryColor;
        this.isDone = isDone;
        this.weight = weight;
    }
    
    /**
     * @return the readable name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the "background" color of the status
     */
    public String getColor() {
        return color;
    }
    
    /**
     * @return the "foreground" color of the status
     */

    public String getSecondaryColor() {
        return secondaryColor;
    }
    
    /**
     * @return true if job is successful
     */
    public boolean isSuccess() {
        // Success means only the two complete states; ABORTED is done but not a success.
        return equals(COMPLETE) || equals(COMPLETE_WARN);
    }
    
    /**
     * @return true if job is done
     */
    public boolean isDone() {
        return this.isDone;
    }

    /**
     * Compares another WorkflowStatus to this, returning the 
     * highest value.
     * 
     * @return WorkflowStatusEnum
     */
    public WorkflowStatusEnum compare(WorkflowStatusEnum other) {
        // A null argument returns this. On equal weights the argument wins, so
        // RUNNING.compare(QUEUED) returns QUEUED, and FAILED.compare(ERROR) returns FAILED.
        if (other == null || weight > other.weight) {
            return this;
        }
        else {
            return other;
        }
    }
}
