/*
 * Lists job statuses, each with a display name, a primary and a secondary color, and a done flag.
 * The first six constants are final and the last six are in-progress states. getEnum maps a
 * display name back to its constant, and the is-methods group statuses for callers.
 */
package com.torrotix.ubuild.services.jobs;

/**
 * Job statuses with their display name, colors and whether the status is final.
 */
public enum JobStatusEnum {
    ABORTED("Aborted", "lightgray", "#686868", true),
    FAILED("Failed", "#E29797", "#875346", true),
    NOT_NEEDED("Not Needed", "lightgray", "#686868", true),
    SUCCESS("Success", "#C7e094", "#616d33", true),
    SUCCESS_WARN("Success (Warning)", "#f4e48f", "#877f4d", true),
    TIMED_OUT("Timed Out", "#e29797", "#875346", true),

    ABORTING("Aborting", "lightgray", "#686868", false),
    QUEUED("Queued", "lightgray", "#686868", false),
    RESUMING("Resuming", "lightgray", "#686868", false),
    RUNNING("Running", "#f6f4d8", "#838976", false),
    SUSPENDED("Suspended", "#FFCC66", "#7c633c", false),
    WAITING_ON_AGENTS("Waiting on Agents", "lightgray", "#686868", false);

    private final String name;
    private final String color;
    private final String secondaryColor;
    private final boolean isDone;

    /**
     * Matches on the display name, not the constant name: "Timed Out" gives TIMED_OUT while
     * "TIMED_OUT" gives null. A null input or any unmatched string also returns null.
     */
    public static JobStatusEnum getEnum(String value) {
        JobStatusEnum result = null;
        for (JobStatusEnum jobStatusEnum : values()) {
            if (jobStatusEnum.getName().equals(value)) {
                result = jobStatusEnum;
                break;
            }
        }
        return result;
    }

    JobStatusEnum(String name, String color, String secondaryColor, boolean isDone) {
        this.name = name;
        this.color = color;
        this.secondaryColor = secondaryColor;
        this.isDone = isDone;
    }

    public boolean isSuccess() {
        return equals(SUCCESS) || equals(SUCCESS_WARN);
    }

    /**
     * ABORTED counts as an error. NOT_NEEDED is done but is neither a success nor an error.
     */
    public boolean isError() {
        return equals(FAILED) || equals(TIMED_OUT) || equals(ABORTED);
    }

    /**
     * Reads the flag passed to the constructor, whereas isSuccess and isError test fixed sets of
     * constants.
     */
    public boolean isDone() {
        return isDone;
    }

    public boolean isRunning() {
        return RUNNING.equals(this);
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
