/*
 * A checked exception that keeps a wrapped Throwable in its own field rather than as the standard
 * cause, and getNestedException returns it. When that field is set, each printStackTrace overload
 * prints the nested trace instead of this one, so this exception's own trace and message are not
 * printed.
 */
package com.torrotix.integration.origami.commons.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WraperException
extends Exception {
    private static final long serialVersionUID = 7411195901253057971L;
    private Throwable nested = null;

    public WraperException() {
        super();
    }

    public WraperException(String msg) {
        super(msg);
    }

    /**
     * The wrapped throwable is kept only in nested, so getCause and getMessage both return null
     * here.
     */
    public WraperException(Throwable nested) {
        this.nested = nested;
    }

    public WraperException(String msg, Throwable nested) {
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
