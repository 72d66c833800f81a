/*
 * Base of every criterion: subclasses decide in matches and may store an explanation there, which
 * getResultMessage reads back and which stays null until set.
 */
package com.torrotix.logic;

public abstract class Criteria<T> {
    /*
     * Members
     */
    private String message;

    public abstract boolean matches(T obj) throws Exception;

    protected void setResultMessage(String message) {
        this.message = message;
    }

    public String getResultMessage() {
        return message;
    }
}
