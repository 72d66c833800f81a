package com.torrotix.integration.origami.commons.util.processes;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;

/**
 * An IOException that also carries the exit code of a process; toString puts the code in
 * parentheses before the message.
 */
@BridgeMethodsAdded
public class ProcessException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int exitCode;

    /**
     * Constructor.
     * @param exitCode
     */
    public ProcessException(int exitCode) {
        super();
        this.exitCode = exitCode;
    }

    /**
     * Constructor.
     * @param exitCode
     * @param cause
     */
    public ProcessException(int exitCode, Throwable cause) {
        super();
        // initCause works only once and only while no cause is set, which holds here because
        // super() was called without one.
        initCause(cause);
        this.exitCode = exitCode;
    }

    /**
     * Constructor.
     * @param exitCode
     * @param message
     */
    public ProcessException(int exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }

    /**
     * Constructor.
     * @param exitCode
     * @param message
     * @param cause
     */
    public ProcessException(int exitCode, String message, Throwable cause) {
        super(message);
        initCause(cause);
        this.exitCode = exitCode;
    }

    /**
     * @return The exit code of the process that caused this exception.
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        String className = getClass().getName();
        String message = getMessage();
        // Example: exit code 2 with message "failed" gives "<class name>: (2) failed"; a null
        // message drops the trailing part.
        return className + ": (" + exitCode + ")" + ((message == null) ? "" : (" " + message));
    }

}
