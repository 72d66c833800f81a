/*
 * Wraps another Throwable in a private field kept apart from the standard cause, so getCause stays
 * null, and getNestedException returns it. Each printStackTrace overload prints only the nested
 * trace when one is set, and its own trace otherwise.
 */
package com.torrotix.integration.origami.commons.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WrapperException
extends Exception {
    private static final long serialVersionUID = 725930427677856037L;
    private Throwable nested = null;

    public WrapperException() {
        super();
    }

    public WrapperException(String msg) {
        super(msg);
    }

    public WrapperException(Throwable nested) {
        this.nested = nested;
    }

    public WrapperException(String msg, Throwable nested) {
        // The message belongs to this exception, but because nested is set, printStackTrace shows
        // only the nested exception, so this message does not appear there.
        super(msg);
        this.nested = nested;
    }

    public Throwable getNestedException() {
        return nested;
    }

    public void printStackTrace() {
        if (nested != null) {
            nested.printStackTrace();
        }
        else {
            super.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream ps) {
        if (nested != null) {
            nested.printStackTrace(ps);
        }
        else {
            super.printStackTrace(ps);
        }
    }

    public void printStackTrace(PrintWriter pw) {
        if (nested != null) {
            nested.printStackTrace(pw);
        }
        else {
            super.printStackTrace(pw);
        }
    }
}
