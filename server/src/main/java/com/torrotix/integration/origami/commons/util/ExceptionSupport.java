package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * General purpose utilities for java.lang.Exception and java.lang.Throwable.
 */
@BridgeMethodsAdded
public class ExceptionSupport {

    /**
     * Checks if the root cause of a throwable is an interruption of any sort.
     * 
     * @param throwable
     *            the throwable to check
     * @return true if this throwable has a root cause that represents an interruption of any sort
     */
    public boolean isRootCauseInterruption(Throwable throwable) {
        Throwable rootCause = getRootCause(throwable);
        // Only the deepest cause is tested. An interruption that wraps some other exception does
        // not count here.
        return rootCause instanceof InterruptedException || rootCause instanceof InterruptedIOException;
    }

    /**
     * Searches the cause linked list for the root cause of a throwable.
     * 
     * @param throwable
     *            the throwable to search in
     * @return the root cause of the argument
     * @throws IllegalArgumentException
     *             if the throwable is null
     */
    public Throwable getRootCause(Throwable throwable) {
        Check.nonNull(throwable, "throwable");

        // A throwable with no cause is its own root cause, so non-null input always gives a
        // non-null result.
        Throwable causedBy = throwable;
        while (throwable != null) {
            causedBy = throwable;
            throwable = throwable.getCause();
        }
        return causedBy;
    }

    /**
     * Logs an exception at ERROR level
     */
    public void logError(Logger log, String message, Throwable throwable) {
        log.error(newLogMessage(message, throwable));
        // The message line is always logged at the caller's level. The stack trace follows only
        // when DEBUG is enabled, tagged " (stacktrace)".
        logStacktrace(log, message, throwable);
    }

    /**
     * Logs an exception at FATAL level
     */
    public void logFatal(Logger log, String message, Throwable throwable) {
        log.fatal(newLogMessage(message, throwable));
        logStacktrace(log, message, throwable);
    }

    /**
     * Appends an exception message to a log message and returns the new composed string
     */
    protected String newLogMessage(String message, Throwable throwable) {
        String throwableMessage = throwable.getMessage();
        // A null exception message leaves the log message as it is, with no trailing ": ".
        return message + (throwableMessage == null ? "" : ": " + throwableMessage);
    }

    /**
     * Dumps a stacktrace to the log if in debug mode
     */
    protected void logStacktrace(Logger log, String message, Throwable throwable) {
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug(message + " (stacktrace)", throwable);
    }
}
