/*
 * A LicenseViolationException subtype for agent license cases, letting callers catch them apart
 * from other violations; each of its four constructors only forwards to the matching superclass
 * constructor.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.ubuild.services.license.LicenseViolationException;

/**
 * Exception thrown when an agent violates the license.
 */
public class AgentLicenseException extends LicenseViolationException {
    private static final long serialVersionUID = 1L;

    public AgentLicenseException() {
        super();
    }

    public AgentLicenseException(String message) {
        super(message);
    }

    public AgentLicenseException(Throwable cause) {
        super(cause);
    }

    public AgentLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
