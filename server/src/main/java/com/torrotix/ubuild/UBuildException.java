/*
 * Checked exception whose four constructors pass the message and cause straight to Exception, so
 * callers must declare or catch it, unlike UBuildRuntimeException.
 */
package com.torrotix.ubuild;

/**
 * A general-purpose exception. 
 */
public class UBuildException extends Exception {
    
    private static final long serialVersionUID = 653034651806868282L;

    public UBuildException() {
        super();
    }

    public UBuildException(String message) {
        super(message);
    }

    public UBuildException(Throwable cause) {
        super(cause);
    }

    public UBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
