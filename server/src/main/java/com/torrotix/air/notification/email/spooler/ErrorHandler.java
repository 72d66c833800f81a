/*
 * Synchronized store of Error records shared by every Emailer of one scan. The collector reads the
 * list after the latch opens, then calls reset to clear it for the next scan.
 */
package com.torrotix.air.notification.email.spooler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for {@link Error} class.
 */
public class ErrorHandler {
    private List<Error> errors = new ArrayList<Error>();


    public synchronized void addError(Throwable error, File spooledEmailDir) {
        errors.add(new Error(error, spooledEmailDir));
    }


    public synchronized List<Error> getErrors() {
        return errors;
    }


    public synchronized void reset() {
        errors.clear();
    }

}
