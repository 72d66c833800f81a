package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.event.SecurityEvent;

/**
 * A user was created, e.g. on the first login through an external realm.
 */
public class UserCreatedEvent extends SecurityEvent {

    private final SecurityUser user;

    public UserCreatedEvent(SecurityUser user) {
        this.user = user;
    }

    public SecurityUser getUser() {
        return user;
    }
}
