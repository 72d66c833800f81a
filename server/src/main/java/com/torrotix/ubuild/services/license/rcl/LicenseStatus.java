package com.torrotix.ubuild.services.license.rcl;

/**
 * The outcome of a call to the licence server, filled in by RCLManager. A new status is
 * neither successful nor failed until it is set.
 */
public class LicenseStatus {

    public enum Status {
        SUCCESS, ERROR
    }

    private Status status;
    private String message;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * @return whether the call succeeded
     */
    public boolean isOK() {
        return status == Status.SUCCESS;
    }

    /**
     * @return the licence server's error text, or null
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
