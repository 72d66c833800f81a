/*
 * Checked exception for workflow build failures; each constructor passes its message and/or cause
 * straight to Exception.
 */
package com.torrotix.ubuild.domain.workflow;

public class WorkflowBuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkflowBuildException() {
    }

    public WorkflowBuildException(String message) {
        super(message);
    }

    public WorkflowBuildException(Throwable cause) {
        super(cause);
    }

    public WorkflowBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
