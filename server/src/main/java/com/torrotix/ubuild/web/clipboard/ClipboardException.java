package com.torrotix.ubuild.web.clipboard;

/**
 * Thrown when a Clipboard problem occurs.
 */
public class ClipboardException extends Exception {

    private static final long serialVersionUID = 6609224571146740872L;

    /**
     * @param s message
     * @param cause cause
     */
    ClipboardException(final String s, final Throwable cause) {
        // The constructors are package-private, so only classes in this package can create this
        // exception.
        super(s, cause);
    }
    
    /**
     * @param s message
     */
    ClipboardException(final String s) {
        super(s);
    }
    
    /**
     * @param cause cause
     */
    ClipboardException(final Throwable cause) {
        super(cause);
    }
}
