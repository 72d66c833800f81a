package com.torrotix.ubuild.domain.security;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Permission and realm helpers that act on behalf of the user of the current unit of work.
 */
public class SecurityHelper {
    // Reference to logger
    private static final Logger log = 
        Logger.getLogger(SecurityHelper.class);

    /**
     * Fixed ids of built-in security records. The role and team-space lookups below depend on
     * them.
     */
    public final static String UBUILD_AUTHENTICATION_REALM_ID = 
        "00000000-0000-0000-0000-000000000001";
    public final static String SECURITY_USER_ADMIN_ID = 
        "00000000-0000-0000-0000-000000000002";
    public final static String SECURITY_USER_UBUILD_ID = 
        "00000000-0000-0000-0000-000000000003";
    public final static String SECURITY_USER_GUEST_ID = 
        "00000000-0000-0000-0000-000000000004";
    public final static String SYSTEM_ROLE_ID =
        "00000000-0000-0000-0000-000000000100";
    public final static String SYSTEM_TEAM_SPACE_ID =
        "00000000-0000-0000-0000-000000000200";

    /**
     * Changes the password of a user and records an audit entry.
     * @param argUser the user whose password is changed.
     * @param argPassword the new password.
     * @throws com.torrotix.security.SecurityException if the password change is not allowed.
     */
    public void changeUserPassword(UBuildUser argUser, String argPassword) 
    throws com.torrotix.security.SecurityException {
        // The permission check runs before anything is changed, so a refused change leaves no
        // audit record.
        if (!new SecurityHelper().isPasswordChangeAllowed(argUser)) {
            throw new com.torrotix.security.SecurityException("You do not have the required" +
                    " permissions to change the user's password.");
        }
        SecurityUser secUser = argUser.getSecurityUser();
        SecurityConfiguration.getUserFactory().setUserPassword(secUser,
                argPassword);
        // The audit text names the current user as the changer, so a current unit of work with a
        // user is required.
        UBuildUser currentUser = UnitOfWork.getCurrent().getUser();
        AuditRecord audit = new AuditRecord(AuditAction.Edit,
                AuditObjectType.User, argUser.getId().toString(), 
                argUser.getName(), argUser.getName() + " password changed by "
                + currentUser.getName(), null, null);
        UnitOfWork.getCurrent().addAuditRecord(audit);
    }
    
    /**
     * Returns true if the user's realm allows password change and the
     * current user is either that user or an admin.
     *
     * @param user .
     * 
     * @return true if the password of the ubuild user may be changed.
     */
    public boolean isPasswordChangeAllowed(UBuildUser user) {
        AuthenticationRealm realm = user.getAuthenticationRealm();
        if (!isPasswordChangeAllowed(realm)) {
            return false;
        }
        UBuildUser currentUser = UnitOfWork.getCurrent().getUser();
        boolean isUser = currentUser.equals(user);
        boolean isAdmin = currentUser.isAdmin();        
        return isUser || isAdmin;
    }

    
    /**
     * Returns true if an ubuild user realm allows password change, but do not
     * check for permission.  Only the internal realm allows it.
     *
     * @param realm .
     * @return True if the ubuild user realm allows password changes.
     */
    public boolean isPasswordChangeAllowed(AuthenticationRealm realm) {
        // Only the internal login module allows password changes. The realm must not be null.
        return AuthenticationRealmType.Internal.getLoginModuleClassName().equals(
                realm.getLoginModuleClassName());
    }
    
    /**
     * Returns true if user management is allowed, but do not check for
     * permission.
     *
     * @param user .
     * @return true if user management is allowed.
     */
    public boolean isUserManagementAllowed(UBuildUser user) {
        AuthenticationRealm realm = user.getAuthenticationRealm();
        return isUserManagementAllowed(realm);
    }
    
    /**
     * Returns true if user management is allowed, but do not check for
     * permission.  Always allowed.
     *
     * @param realm .
     * @return true if user management is allowed.
     */
    public boolean isUserManagementAllowed(AuthenticationRealm realm) {
        // Never depends on the realm.
        return true;
    }
    
    /**
     * Returns true if group management is allowed, but do not check for
     * permission.  The is-allowed test returns false if the resource is 
     * a LDAP or the same type of external resource.  
     *
     * @param user .
     * @return true if group management is allowed.
     */
    public boolean isGroupManagementAllowed(UBuildUser user) {
        AuthenticationRealm realm = user.getAuthenticationRealm();
        return isGroupManagementAllowed(realm);
    }
    
    /**
     * Returns true if the group management is allowed, but do not check for 
     * permission.  The is-allowed test returns false if the resource is a 
     * LDAP or the same type of external resource.  
     *
     * @param realm .
     * @return true if group management is allowed.
     */
    public boolean isGroupManagementAllowed(AuthenticationRealm realm) {
        AuthorizationRealm authorizationRealm = realm.getAuthorizationRealm(); 
        return isGroupManagementAllowed(authorizationRealm);
    }
    
    /**
     * Returns true if the group management is allowed, but do not check for
     * permission.  The is-allowed test returns false if the resource is a
     * LDAP or the same type of external resource.  
     *
     * @param realm .
     * @return true if group management is allowed.
     */
    public boolean isGroupManagementAllowed(AuthorizationRealm realm) {
        // Only the internal authorization module allows group management. The realm must not be
        // null.
        return AuthorizationRealmType.Internal.getAuthModuleClassName().equals(
                realm.getAuthorizationModuleClassName());
    }
   
    /**
     * Returns a set of strings containing the uuids of the entities passed
     * as parameters.  A null collection gives an empty set.
     *
     * @param entities the entities that need their UUIDs returned.
     * @return .
     */
    public Set<String> getSecurityIds(
                            Collection<? extends AbstractEntity<String>> entities) {
        // A set, so duplicate entities give one id. An empty or null input gives an empty set.
        Set<String> idSet = new HashSet<String>();
        if (entities != null) {
            for (AbstractEntity<String> entity : entities) {
                idSet.add(entity.getId());
            }
        }
        return idSet;
    }
    
    
    /**
     * Gets the ids (uuids) of resources of a given type that are accessible
     * by a user with a certain action.
     *
     * @param resourceType .
     * @param action .
     * @param user .
     * @return list of uuids of accessible resources.
     * @throws com.torrotix.security.SecurityException .
     */
    public Set<String> getResourceIdsAccessibleForUser(
            UBuildResourceType resourceType, UBuildAction action, UBuildUser user) 
        throws com.torrotix.security.SecurityException {
        SecurityUser securityUser = user.getSecurityUser();
        Action securityAction = action.getSecurityAction();
        SecurityResourceType securityResourceType = resourceType.getResourceType();
        ResourceFactory factory = SecurityConfiguration.getResourceFactory();
        List<SecurityResource> resourceList = factory
                .getAllResourcesUserHasActionToForResourceType(
                        securityUser, securityAction, securityResourceType);
        // The raw cast is needed because the resource list's type does not match the parameter.
        // Each element must be an AbstractEntity<String>, or the loop in getSecurityIds throws
        // ClassCastException.
        Set<String> resourceIds = 
            new SecurityHelper().getSecurityIds((Collection) resourceList);
        // The guard avoids building the joined id string unless tracing is on.
        if (log.isTraceEnabled()) {
            log.trace("User " + 
                    user.getName() + 
                    " has action " + 
                    action.getName() +
                    " to the following resources of type " + 
                    securityResourceType.getName() + ": " +
                    StringUtils.join(resourceIds, ", "));
        }
        return resourceIds;
    }
   
    
    /**
     * Gets the system role.
     * 
     * @return the system role
     */
    public Role getSystemAdminRole() {
        return SecurityConfiguration.getRoleFactory().getRoleById(SYSTEM_ROLE_ID);
    }
    
    /**
     * Gets the system teamSpace.
     * 
     * @return the system teamSpace
     */
    public TeamSpace getSystemTeamSpace() {
        return SecurityConfiguration.getTeamFactory().getTeamById(SYSTEM_TEAM_SPACE_ID);
    }
    
    /**
     * Gets all the TeamSpaces for the current user.
     * If the user has the SECURITY_ADMIN permission then all TeamSpaces will be returned.
     * 
     * @return list of teams.
     */
    public List<TeamSpace> getAllTeamsForCreatingResource() {
        List<TeamSpace> teamList = new ArrayList<TeamSpace>();
        UnitOfWork uow = UnitOfWork.getCurrent();
        UBuildUser user = uow.getUser();
        SecurityUser secUser = user.getSecurityUser();
        // Security admins may create resources in any team; others only in their own teams.
        if (SystemFunction.hasPermission(UBuildAction.SECURITY_ADMIN)) {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeams();
        } 
        else {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(secUser);
        }
        return teamList;
    }
    
    
    /**
     * Gets all the teams that contain the project's security resource.
     * @param project .
     * @return list of teams.
     */
    public List<TeamSpace> getAllTeamsForProject(ProjectTemplate project) {
        List<TeamSpace> teamList = new ArrayList<TeamSpace>();
        teamList = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(
                project.getSecurityResource());
        return teamList;
    }
    
    /**
     * Gets all the teams of a user.
     * @param user .
     * @return list of teams.
     */
    public List<TeamSpace> getAllTeamsForUser(UBuildUser user) {
        List<TeamSpace> teamList = new ArrayList<TeamSpace>();
        teamList = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(
                user.getSecurityUser());
        return teamList;
    }
    
    
    /**
     * @return current user (may be null if not existing).
     */
    public UBuildUser getCurrentUser() {
        UBuildUser currentUser = null;
        if (UnitOfWork.hasCurrent()) {
            currentUser = UnitOfWork.getCurrent().getUser();
        }
        return currentUser;
    }

    /**
     * Checks to see if the user can manage a role for a team.
     * @param team the team that has the role.
     * @param role the role in the team.
     * @return true if the role can be managed by the user.
     */
    public boolean isUserManageableRoleForTeam(TeamSpace team, Role role) {
        // Security admins can manage every role.
        if (Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
            return true;
        }
        // Needs a current unit of work with a user past this point.
        UBuildUser user = getCurrentUser();
        SecurityUser securityUser = user.getSecurityUser();
        RoleFactory securityFactory = SecurityConfiguration.getRoleFactory();
        List<Role> userRoles = securityFactory.getAllRolesForUserInTeam(team, securityUser);
        // A role the user already holds in this team is always manageable.
        if (userRoles.contains(role)) {
            return true;
        }
        // Otherwise the user must have every action of the role. For example, with user actions
        // {View, Edit}, role {View} passes and role {View, Delete} fails. A role with no actions
        // always passes.
        Set<Action> userActions = getActionsInRoles(userRoles);
        for (RoleAction roleAction : role.getActions()) {
            if (!userActions.contains(roleAction.getAction())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Gets all the roles that can be managed by the current user in a team.
     * @param team .
     * @return all roles in a team that the user can manage.
     */
    public List<Role> getUserManageableRolesForTeam(TeamSpace team) {
        List<Role> roleList = new ArrayList<Role>();
        RoleFactory roleFactory = SecurityConfiguration.getRoleFactory();
        if (Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
            roleList.addAll(roleFactory.getAllRoles());
        }
        else {
            UBuildUser user = getCurrentUser();
            SecurityUser securityUser = user.getSecurityUser();
            List<Role> userRoles = roleFactory.getAllRolesForUserInTeam(team, securityUser);
            Set<Action> userActions = getActionsInRoles(userRoles);
            Set<Role> manageableRoles = new HashSet<Role>();
            // Roles held in the team count as manageable even if their actions exceed the user's.
            manageableRoles.addAll(userRoles);
            List<Role> allRoles = roleFactory.getAllRoles();
            for (Role possibleRole : allRoles) {
                if (!manageableRoles.contains(possibleRole)) {
                    List<RoleAction> roleActions = possibleRole.getActions();
                    boolean add = true;
                    for (RoleAction roleAction : roleActions) {
                        if (!userActions.contains(roleAction.getAction())) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        manageableRoles.add(possibleRole);
                    }
                }
            }
            roleList.addAll(manageableRoles);
        }
        // Sorted by name whichever branch built the list.
        Collections.sort(roleList, new NamedComparator());
        return roleList;
    }
    
    /**
     * Gets all the actions in a list of roles.
     * @param roles .
     * @return set of all the actions in all the roles given.
     */
    private Set<Action> getActionsInRoles(List<Role> roles) {
        // Union of the actions of all given roles. An empty list gives an empty set.
        Set<Action> actions = new HashSet<Action>();
        for (Role role : roles) {
            for (RoleAction roleAction : role.getActions()) {
                actions.add(roleAction.getAction());
            }
        }
        return actions;
    }
}
