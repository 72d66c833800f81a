package com.torrotix.ubuild.scripting.notifications;

/**
 * Thrown when a notification script (event selector or recipient generator) fails or returns an unusable value.
 */
public class NotificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
