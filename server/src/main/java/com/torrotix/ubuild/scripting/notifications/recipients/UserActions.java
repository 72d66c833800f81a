package com.torrotix.ubuild.scripting.notifications.recipients;

import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.UserLookup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A scripting class that provides various user access methods.
 */
public class UserActions {

    /**
     * Only getAllUsersInRolesForProject and the three contributor methods read this request. The
     * others work without it.
     */
    private final BuildRequest buildRequest;

    public UserActions(BuildRequest buildRequest) {
        this.buildRequest = buildRequest;
    }

    /**
     * Gets all users in the system.
     * @return a list of all users in the system
     */
    public UBuildUser[] getAllUsers() {
        return UserLookup.getAll();
    }

    /**
     * Gets all users that hold one of the given roles on the build request's project.
     * @param roleNames - array of role names
     * @return a list of all users with the given roles on the build request's project
     */
    public UBuildUser[] getAllUsersInRolesForProject(String... roleNames) throws PersistenceException {
        // Ids go into a set, so a user holding several of the named roles is restored once.
        Set<String> secUserIdSet = new HashSet<String>();

        for (String roleName : roleNames) {
            // Roles are looked up one name at a time. The project is the same on every pass.
            Role role = SecurityConfiguration.getRoleFactory().getRoleByName(roleName);
            Project project = buildRequest.getProject();
            SecurityResource resource = project.getSecurityResource();
            List<SecurityUser> users =
                    SecurityConfiguration.getUserFactory().getAllUsersInRoleForResource(role, resource);
            for (SecurityUser user : users) {
                secUserIdSet.add(user.getId());
            }
        }

        // An empty list is still passed to the factory when no names matched.
        List<String> secUserIds = new ArrayList<String>(secUserIdSet);
        return UBuildUserFactory.getInstance().restoreAllForSecurityUserIds(secUserIds);
    }

    /**
     * Gets all current contributors.
     * Requires no parameters.
     * @return a list of all contributors
     */
    public UBuildUser[] getAllContributors() throws PersistenceException {
        return UserLookup.getAllContributors(buildRequest.getWorkflowCase());
    }

    /**
     * Gets all current contributors and dependent contributors.
     * Requires no parameters.
     * @return a list of all contributors and dependent contributors
     */
    public UBuildUser[] getAllContributorsAndDependentContributors() throws PersistenceException {
        return UserLookup.getAllContributorsAndDependentContributors(buildRequest.getWorkflowCase());
    }

    /**
     * Gets all current contributors and dependent contributors in the current context.
     * Requires no parameters.
     * @return a list of all contributors and dependent contributors
     */
    public UBuildUser[] getAllContributorsAndDependentContributorsInContext() throws PersistenceException {
        return UserLookup.getAllContributorsAndDependentContributorsInContext(buildRequest.getWorkflowCase());
    }

    public UBuildUser[] getUsersForNames(String... names) {
        return UserLookup.getUsersForNames(names);
    }

    /**
     * Get all users in the groups with a name in the array.
     * @param groupNames - destination group names
     * @return a list of all users in the given groups
     */
    public UBuildUser[] getAllUsersInGroup(String... groupNames) throws PersistenceException {
        Set<String> secUserIdSet = new HashSet<String>();
        // Group names are compared exactly and case-sensitively through StringUtils.equals. A name
        // matching no group adds nothing.
        List<Group> groups = SecurityConfiguration.getGroupFactory().getAllGroups();
        for (Group group : groups) {
            // one of the group names match the group name
            for (String groupName : groupNames) {
                if (StringUtils.equals(group.getName(), groupName)) {
                    for (SecurityUser user : group.getUsers()) {
                        secUserIdSet.add(user.getId());
                    }

                    // we don't need to check the rest of the group names
                    break;
                }
            }
        }

        List<String> secUserIds = new ArrayList<String>(secUserIdSet);
        return UBuildUserFactory.getInstance().restoreAllForSecurityUserIds(secUserIds);
    }

    /**
     * Get all users associated with the roles with a name in the array.
     * To find users that are "roled" to a project, use {@link #getAllUsersInRolesForProject(String...)}.
     * @param roleNames - role names
     * @return a list of all users in the given roles
     */
    public UBuildUser[] getAllUsersInRole(String... roleNames) throws PersistenceException {
        // Repeats are removed by UBuildUser equality here, whereas the other lookups deduplicate
        // security user ids.
        Set<UBuildUser> userSet = new HashSet<UBuildUser>();

        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRoles();
        for (Role role : roles) {
            // one of the role names match the current role name
            for (String roleName : roleNames) {
                // There is no break, so a role name listed twice restores that role's users twice.
                // The set absorbs the repeats.
                if (StringUtils.equals(role.getName(), roleName)) {
                    userSet.addAll(UBuildUserFactory.getInstance().restoreAllForRole(role));
                }
            }
        }

        // The array order follows HashSet iteration, so callers cannot rely on it.
        return userSet.toArray(new UBuildUser[userSet.size()]);
    }
}
