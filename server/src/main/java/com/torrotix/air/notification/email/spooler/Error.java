/*
 * Immutable record of one sending failure: the thrown cause, the spool directory it came from, and
 * the time it was built. The collector later writes that time as the first line of the _error
 * file.
 */
package com.torrotix.air.notification.email.spooler;

import java.io.File;
import java.util.Date;

/**
 * Container for MimeMessage sending error details.
 * Unlike {@link RestoredError} it stores Throwable object.
 */
public class Error {

    private final Throwable error;
    private final File spooledEmailDir;
    private final Date failureDate;


    Error(Throwable error, File spooledEmailDir) {
        this.spooledEmailDir = spooledEmailDir;
        this.error = error;
        failureDate = new Date();
    }


    public File getSpooledEmailDir() {
        return spooledEmailDir;
    }


    public Throwable getError() {
        return error;
    }


    public Date getFailureDate() {
        return failureDate;
    }

}
