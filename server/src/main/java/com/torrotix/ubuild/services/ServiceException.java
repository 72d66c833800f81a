package com.torrotix.ubuild.services;

/**
 * Thrown when a service is used that is not available (for example not started).
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
