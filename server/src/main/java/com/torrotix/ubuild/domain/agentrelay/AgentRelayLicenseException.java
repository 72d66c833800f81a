/*
 * Signals a license violation tied to agent relays, as a subtype of LicenseViolationException; the
 * four constructors hand message and cause straight to the parent. AgentRelay.setActive declares
 * it in its throws clause.
 */
package com.torrotix.ubuild.domain.agentrelay;

import com.torrotix.ubuild.services.license.LicenseViolationException;

public class AgentRelayLicenseException extends LicenseViolationException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public AgentRelayLicenseException() {
        super();
    }
    
    /**
     * Constructor.
     * 
     * @param  message
     */
    public AgentRelayLicenseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause
     */
    public AgentRelayLicenseException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param message
     * @param cause
     */
    public AgentRelayLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}
