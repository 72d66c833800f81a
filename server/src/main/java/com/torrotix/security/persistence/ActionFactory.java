package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.List;

/**
 * Persistence operations for actions.
 */
public interface ActionFactory {

    public Action getActionByName(String name);

    /**
     * Actions of the resource type the user has through a role on any team, directly or through
     * a group.
     */
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user,
            SecurityResourceType resourceType);
}
