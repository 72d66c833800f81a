package com.torrotix.ubuild.domain.workflow;

/**
 * Signals that a workflow could not be built from a template. It carries only a message.
 */
public class TemplatedWorkflowCreationException extends Exception {
    /**
     * auto-generated <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with the specified message.
     * @param message the message
     */
    public TemplatedWorkflowCreationException(String message) {
        super(message);
    }
}
