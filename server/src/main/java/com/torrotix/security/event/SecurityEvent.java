package com.torrotix.security.event;

import com.torrotix.security.SecurityConfiguration;

/**
 * A change of the security data that listeners registered with SecurityConfiguration are told
 * about.
 */
public abstract class SecurityEvent {

    /**
     * Delivers this event to the registered listeners.
     */
    public void fire() {
        SecurityConfiguration.getInstance().fireEvent(this);
    }
}
