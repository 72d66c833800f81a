/*
 * Records which user was given a role on which team. Calling fire() delivers it to listeners. Both
 * values are final, and the role granted is not part of the event.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

/**
 * A user was given a role on a team.
 */
public class UserAddedToRoleEvent extends SecurityEvent {

    private final SecurityUser user;
    private final TeamSpace team;

    public UserAddedToRoleEvent(SecurityUser user, TeamSpace team) {
        this.user = user;
        this.team = team;
    }

    public SecurityUser getUser() {
        return user;
    }

    public TeamSpace getTeam() {
        return team;
    }
}
