/*
 * Joins simple class name and message, e.g. "IOException - null".
 */
package com.torrotix.ubuild.workflow;

public class ExceptionFormatter {
    public static String format(Throwable t) {
        return t.getClass().getSimpleName() + " - " + t.getMessage();
    }
}
