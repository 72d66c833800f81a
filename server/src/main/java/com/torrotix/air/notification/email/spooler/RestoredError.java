/*
 * Read-only view of a recorded failure, built by RestoredEmail from an _error file. It holds the
 * failure time and the stack trace as text, since only text is kept on disk.
 */
package com.torrotix.air.notification.email.spooler;

import java.util.Date;

/**
 * Contains info about {@link Error} without exposing Throwable.
 */
public class RestoredError {

    private final Date errorDate;
    private final String stackTrace;


    RestoredError(Date errorDate, String stackTrace) {
        this.errorDate = errorDate;
        this.stackTrace = stackTrace;
    }


    public Date getErrorDate() {
        return errorDate;
    }


    public String getStackTrace() {
        return stackTrace;
    }

}
