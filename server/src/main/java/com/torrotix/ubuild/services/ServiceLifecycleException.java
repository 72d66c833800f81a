/*
 * Checked exception for service lifecycle failures, offering the four standard Exception
 * constructors (none, message, cause, or message and cause).
 */
package com.torrotix.ubuild.services;

public class ServiceLifecycleException extends Exception {
    private static final long serialVersionUID = 653034651806868282L;

    public ServiceLifecycleException() {
        super();
    }

    public ServiceLifecycleException(String message) {
        super(message);
    }

    public ServiceLifecycleException(Throwable cause) {
        super(cause);
    }

    public ServiceLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
