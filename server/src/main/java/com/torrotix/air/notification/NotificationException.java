package com.torrotix.air.notification;

/**
 * Thrown when a notification (such as an email) can not be built or sent.
 */
public class NotificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(Throwable cause) {
        super(cause);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
