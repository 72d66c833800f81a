/*
 * A checked exception that carries an optional message and cause. Each of its four constructors
 * passes its arguments straight to the matching Exception constructor.
 */
package com.torrotix.ubuild.web.util;

public class AttributeMissingException extends Exception {

    private static final long serialVersionUID = -4746597942324958008L;

    public AttributeMissingException() {
        super();
    }

    public AttributeMissingException(String message) {
        super(message);
    }

    public AttributeMissingException(Throwable cause) {
        super(cause);
    }

    public AttributeMissingException(String message, Throwable cause) {
        super(message, cause);
    }

}
