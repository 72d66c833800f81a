/*
 * Derives the overall status of a batch of build requests sharing one batch id from the states of
 * its members. forRequest loads every request in the batch through BuildRequestFactory and settles
 * on FAILED, RUNNING or COMPLETED. getEnum maps a display name back to a constant, returning null
 * when none matches.
 */
package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;

/**
 * The status of a context when running a batch of build requests at a time. Immutable.
 */
public enum ContextStatusEnum {
    // not complete
    RUNNING("Running", false, "#f6f4d8", "#838976"),

    // complete
    FAILED("Failed", true, "#E29797", "#875346"),
    COMPLETED("Completed", true, "#c7e094", "#616d33");


    private final String name;

    private final boolean complete;

    private final String color;

    private final String secondaryColor;


    public static ContextStatusEnum getEnum(String value) {
        ContextStatusEnum result = null;
        for (ContextStatusEnum status : values()) {
            if (status.getName().equals(value)) {
                result = status;
                break;
            }
        }
        return result;
    }

    public static ContextStatusEnum[] getEnumTypes() {
        return new ContextStatusEnum[] { 
                RUNNING, 
                COMPLETED, 
                FAILED };
    }

    public static ContextStatusEnum forRequest(BuildRequest request) throws PersistenceException {
        ContextStatusEnum status = null;
        // A request with no batch id belongs to no context, so forRequest returns null instead of
        // a status.
        if (request.getRequestBatchId() != null) {
            status = COMPLETED;
            BuildRequest[] requests = BuildRequestFactory.getInstance()
                    .restoreAllForContext(request.getRequestBatchId());
            // Starts from COMPLETED and stops at the first member that decides otherwise, so order
            // counts: for members MERGED, WAITING_ON_DEPENDENCY, FAILED the loop stops at the
            // second with RUNNING and never reaches the failure. An empty batch stays COMPLETED.
            for (BuildRequest contextRequest : requests) {
                if (BuildRequestStatusEnum.FAILED.equals(contextRequest.getStatus())) {
                    status = FAILED;
                    break;
                }
                else if (contextRequest.getStatus() == null || !contextRequest.getStatus().isComplete()) {
                    status = RUNNING;
                    break;
                }
                else {
                    // A request can be complete while the workflow case it started is still going,
                    // which keeps the batch RUNNING; a null case counts as finished.
                    WorkflowCase workflow = contextRequest.getWorkflowCase();
                    if (workflow != null && !workflow.isComplete()) {
                        status = RUNNING;
                        break;
                    }
                }
            }
        }
        return status;
    }

    ContextStatusEnum(String name, boolean complete, 
            String color, String secondaryColor) {
        this.name = name;
        // A null color throws here while the constants are being created, which would stop the
        // enum from initializing.
        if (color == null) {
            throw new IllegalArgumentException("The parameter color must be non-null.");
        }
        this.complete = complete;
        this.color = color;
        this.secondaryColor = secondaryColor;
    }


    public String getName() {
        return name;
    }
    
    public boolean isComplete() {
        return this.complete;
    }
    
    public String getColor() {
        return this.color;
    }

    public String getSecondaryColor() {
        return this.secondaryColor;
    }
}
