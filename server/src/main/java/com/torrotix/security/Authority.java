package com.torrotix.security;

import java.util.List;

/**
 * Answers whether the current user (from the configured UserLookup) holds an action, either
 * anywhere or within one team.
 */
public class Authority {

    private static final Authority instance = new Authority();

    public static Authority getInstance() {
        return instance;
    }

    protected Authority() {
    }

    /**
     * @return true if the current user holds the action through a role on any team
     */
    public boolean hasPermission(Action action) {
        SecurityUser user = getCurrentUser();
        Boolean fixed = getFixedAnswer(user, action);
        if (fixed != null) {
            return fixed;
        }
        List<Action> actions = SecurityConfiguration.getActionFactory()
                .getAllActionsUserHasToResourceType(user, action.getResourceType());
        return actions.contains(action);
    }

    /**
     * @return true if the current user holds the action through a role on the given team
     */
    public boolean hasPermission(TeamSpace team, Action action) {
        SecurityUser user = getCurrentUser();
        Boolean fixed = getFixedAnswer(user, action);
        if (fixed != null) {
            return fixed;
        }
        for (Role role : SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, user)) {
            for (RoleAction roleAction : role.getActions()) {
                if (action.equals(roleAction.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }

    private SecurityUser getCurrentUser() {
        UserLookup lookup = SecurityConfiguration.getInstance().getUserLookup();
        return lookup == null ? null : lookup.getCurrentUser();
    }

    /**
     * Answers without looking at roles: no action or no user is refused, and the configured
     * all-permission and no-permission users get their fixed answer.
     */
    private Boolean getFixedAnswer(SecurityUser user, Action action) {
        Boolean result = null;
        SecurityConfiguration config = SecurityConfiguration.getInstance();
        if (action == null || user == null || config.isUserWithNoPermissions(user.getId())) {
            result = Boolean.FALSE;
        }
        else if (config.isUserWithAllPermissions(user.getId())) {
            result = Boolean.TRUE;
        }
        return result;
    }
}
