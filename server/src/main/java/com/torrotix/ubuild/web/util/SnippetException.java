/*
 * A checked exception through which SnippetDispatcher reports a missing method name or a failed
 * reflective call.
 */
package com.torrotix.ubuild.web.util;

public class SnippetException extends Exception {
    private static final long serialVersionUID = -4746597942324958008L;

    public SnippetException() {
    }

    public SnippetException(String message) {
        super(message);
    }

    public SnippetException(Throwable cause) {
        super(cause);
    }

    public SnippetException(String message, Throwable cause) {
        super(message, cause);
    }
}
