/*
 * Records which group was given a role on which team. Calling fire() delivers it to listeners.
 * Both values are fixed at construction, and the role itself is not carried.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.Group;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

/**
 * A group was given a role on a team.
 */
public class GroupAddedToRoleEvent extends SecurityEvent {

    private final Group group;
    private final TeamSpace team;

    public GroupAddedToRoleEvent(Group group, TeamSpace team) {
        this.group = group;
        this.team = team;
    }

    public Group getGroup() {
        return group;
    }

    public TeamSpace getTeam() {
        return team;
    }
}
