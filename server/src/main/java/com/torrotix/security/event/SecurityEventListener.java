package com.torrotix.security.event;

/**
 * Receives the security events fired in this process.
 */
public interface SecurityEventListener {
    public void handleEvent(SecurityEvent event);
}
