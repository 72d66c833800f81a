package com.torrotix.ubuild.services.jobs;

/**
 * Thrown when an operation on a job (such as a restart) can not be done.
 */
public class JobException extends Exception {
    private static final long serialVersionUID = 1L;
}
