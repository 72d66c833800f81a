package com.torrotix.ubuild.services.radiator;

/**
 * A user's claim on a process shown on the radiator (for example to fix its failing build),
 * with the reason given.
 */
public class Claim {

    private final String user;
    private final String reason;

    /**
     * @param reason the reason, or null
     */
    public Claim(String user, String reason) {
        this.user = user;
        this.reason = reason;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
