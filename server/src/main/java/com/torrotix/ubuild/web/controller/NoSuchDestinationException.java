/*
 * A checked exception with no state of its own beyond the serial version; each of its four
 * constructors passes the message and cause straight to Exception, so callers must declare or
 * catch it.
 */
package com.torrotix.ubuild.web.controller;

/******************************************************************************
 * No such destination exception.
 */
public 
class NoSuchDestinationException extends Exception {
    /**
     * Fixed explicitly so serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = -3906190267369092312L;

    /**************************************************************************
     * Constructor.
     */
    public NoSuchDestinationException() {
        super();
    }

    
    /**************************************************************************
     * Constructor.
     */
    public NoSuchDestinationException(String message) {
        super(message);
    }

    
    /**************************************************************************
     * Constructor.
     */
    public NoSuchDestinationException(Throwable cause) {
        super(cause);
    }

    
    /**************************************************************************
     * Constructor.
     */
    public NoSuchDestinationException(String message, Throwable cause) {
        super(message, cause);
    }
}
