package com.torrotix.security;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SecurityHelper {  
    private final static Logger log = Logger.getLogger(SecurityHelper.class);
    
    
    public Set<String> getSecurityIds(
            Collection<? extends AbstractEntity<String>> entityList) {
        Set<String> idSet = new HashSet<String>();
        if (entityList != null) {
            for (AbstractEntity<String> entity : entityList) {
                idSet.add(entity.getId());
            }
        }
        return idSet;
    }
    
    
    /**
     * Gets the set of ids of the resources of the given type to which the user has this action. 
     * @param securityResourceType The resource type.
     * @param securityAction The action.
     * @param securityUser The user.
     * @return The set of resource ids.
     * @throws AirSecurityException 
     */
    public Set<String> getResourceIdsAccessibleForUser(
            SecurityResourceType securityResourceType, 
            Action securityAction, 
            SecurityUser securityUser) throws AirSecurityException {
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory(); 
        List<SecurityResource> resourceList = 
                resourceFactory.getAllResourcesUserHasActionToForResourceType(
                        securityUser,
                        securityAction,
                        securityResourceType);
        Set<String> resourceIds = new SecurityHelper().getSecurityIds(resourceList);
        if (log.isTraceEnabled()) {
            log.trace("User " + securityUser.getName() + 
                    " has action " + securityAction.getName() + 
                    " to the following resources of type " + securityResourceType.getName() + ": " + 
                            StringUtils.join(resourceIds, ", "));
        }
        return resourceIds;
    }
    
    
    public Role getSystemAdminRole() {
        String systemRoleId = SecurityConfiguration.getInstance().getSystemRoleId();
        return SecurityConfiguration.getRoleFactory().getRoleById(systemRoleId);
    }


    public TeamSpace getSystemTeamSpace() {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        return SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId);
    }
    
    
    public List<TeamSpace> getAllTeamsForCreatingResource(SecurityUser user) {
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        List<TeamSpace> teamList = null;
        if (Authority.getInstance().hasPermission(securityAdminAction)) {  
            teamList = SecurityConfiguration.getTeamFactory().getAllTeams();
        }
        else {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
        }
        return teamList;
    }
    
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
    }   
    
    /**
     * Helper method; returns whether the user assigning the role to the team 
     * includes all the privileges of the role. 
     */
    public boolean isUserManageableRoleForTeam(SecurityUser securityUser, TeamSpace team, Role role) {
        if (log.isDebugEnabled()) {
            log.debug("Can user " + securityUser + " manage role " + role.getName() + 
                        " on team " + team.getName() + "?");
        }
        
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("    User has all permissions. Returning true.");
            }
            return true;
        }
        if (SecurityConfiguration.getInstance().isUserWithNoPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("User has no permissions. Returning false.");
            }
            return false;
        }
        
        // Check if the user is a security admin
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (securityAdminAction != null && 
                Authority.getInstance().hasPermission(securityAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User has action " + securityAdminAction.getName() + 
                            ". Returning true.");
            }
            return true;
        }

        // Check whether the user is a team admin
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        if (teamAdminAction != null && 
                !Authority.getInstance().hasPermission(team, teamAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User does not have team admin action " + teamAdminAction.getName() + 
                        ". Returning false.");
            }
            return false;
        }
        
        List<Role> userRoles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, securityUser);
        if (userRoles.contains(role)) {
            if (log.isDebugEnabled()) {
                log.debug("    User already belongs to role " + role.getName() + 
                        ". Returning true.");
            }
            return true;
        }
        
        return isRoleManageableFromUserRoles(role, userRoles);
    }
    
    
    private boolean isRoleManageableFromUserRoles(Role role,
                                                List<Role> userRoles) {
        
        // Map of action to resource role, representing all 
        // action/resource mappings available from the user's roles. 
        Map<Action, Set<SecurityResourceRole>> userActions = new HashMap<Action, Set<SecurityResourceRole>>();
        for (Role userRole : userRoles) {
            for (RoleAction roleAction : userRole.getActions()) {
                Set<SecurityResourceRole> resourceRoles = userActions.get(roleAction.getAction());
                if (resourceRoles == null) {
                    resourceRoles = new HashSet<SecurityResourceRole>();
                    userActions.put(roleAction.getAction(), resourceRoles);
                }
                resourceRoles.add(roleAction.getResourceRole());
            }
        }
        
        for (RoleAction roleAction : role.getActions()) {
            SecurityResourceRole mappingResourceRole = roleAction.getResourceRole();
            
            // Now make sure that the user has the same actions on the same resource roles 
                // in order to verify that current user's roles contain all the actions of the target role. 
            Set<SecurityResourceRole> userActionMappings = userActions.get(roleAction.getAction());
            if (userActionMappings == null) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName() + 
                            ", which user does not have. Returning false.");
                }
                return false;
            }
            
            if (!userActionMappings.contains(mappingResourceRole)) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName() + 
                            " on resource role " + mappingResourceRole + ", which user does not have." + 
                            "Returning false.");
                }
                return false;
            }
        }
        
        return true;
    }
    
    
    public List<Role> getUserManageableRolesForTeam(SecurityUser securityUser, TeamSpace team) {
        List<Role> roleList = new ArrayList<Role>();
        
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        
        // Check if the user is a security admin
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            roleList.addAll(SecurityConfiguration.getRoleFactory().getAllRoles());
        }
        // Check to see if the user has team admin action, or if no team admin action exists in 
            // this deployed app. 
        else if (teamAdminAction == null || 
                Authority.getInstance().hasPermission(team, teamAdminAction)) {
            // Admin action is not defined OR user has team admin action. 

            List<Role> userRoles = SecurityConfiguration.getRoleFactory().
                    getAllRolesForUserInTeam(team, securityUser);

            Set<Role> manageableRoles = new HashSet<Role>();
            manageableRoles.addAll(userRoles);
                
            // Add in all other roles that have this user's role allowed actions
            List<Role> allRoles = SecurityConfiguration.getRoleFactory().getAllRoles(); 
            for (Role possibleRole : allRoles) {
                if (manageableRoles.contains(possibleRole)) {
                    continue;
                }
                if (isRoleManageableFromUserRoles(possibleRole, userRoles)) {
                    manageableRoles.add(possibleRole);
                }
            }

            roleList.addAll(manageableRoles);
        }
        Collections.sort(roleList, new NamedComparator());
        return roleList;
    }
    
    
    public void handleNewResource(SecurityResource resource) throws AirSecurityException {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        if (systemTeamId != null) {
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId);
            team.addResource(null, resource);
        }
    }
    
    
    /**
      * Asserts that the current user can manage security groups, users and roles. 
      * @throws AirSecurityException If the current user cannot manage security.
      */
    public void assertCurrentUserCanManageSecurity() throws AirSecurityException {
        if (!canUserManageSecurity()) {
            throw new AirSecurityException("The current user cannot manage security.");
        }
    }


    /**
     * Provides whether the current user can manage the security. 
     * @return whether the current user can manage the security. 
     */
    public boolean canUserManageSecurity() {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
    
        if (userLookup != null && securityAdminAction != null) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null && !Authority.getInstance().hasPermission(securityAdminAction)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Asserts that the current user can view other users or groups. 
     * @throws AirSecurityException If the current user cannot view other users or groups.
     */
    public void assertCurrentUserCanViewUsersOrGroups() throws AirSecurityException {
        boolean canManage = canCurrentUserCanViewUsersOrGroups();

        if (!canManage) {
            throw new AirSecurityException("The current user cannot get "
                    + "information about other users or groups.");
        }
    }


    /**
     * Provides whether the current user has the security admin or the team admin action. 
     * @return whether the current user can view other users or groups.
     */
    public boolean canCurrentUserCanViewUsersOrGroups() {
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();

        boolean canEdit = Authority.getInstance().hasPermission(securityAdminAction);
        boolean canAdd = Authority.getInstance().hasPermission(teamAdminAction);
        return canEdit || canAdd;
    }   
  
  /**
  * Checks whether the current user belongs to the group.
  * @param group
  */
  public void assertCurrentUserCanViewUsersInAGroup(Group group) throws AirSecurityException {
        if (canCurrentUserCanViewUsersOrGroups()) {
            return;
        }
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        SecurityUser currentUser = userLookup.getCurrentUser();
       if(group.containsUser(currentUser)){
           return;
           
       }
       throw new AirSecurityException("The current user cannot get "
               + "information about the users in this group.");
   }


    /**
     * Asserts that the current user can manage security groups, 
     * users and roles OR is the user in question. 
     * @param user 
     * @throws AirSecurityException If the current user cannot manage security and is not the user.
     */
    public void assertCurrentUserCanManageSecurityOrIsUser(SecurityUser user) throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null && !ObjectUtil.isEqual(userLookup.getCurrentUser(), user)) {
            assertCurrentUserCanManageSecurity();
        }
    }


    /**
     * Asserts that the current user can manage the team. 
     * @throws AirSecurityException If the current user cannot manage the team.
     */
    public void assertCurrentUserCanManageTeam(TeamSpace teamSpace) throws AirSecurityException {
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (teamAdminAction != null && 
                userLookup != null && 
                userLookup.getCurrentUser() != null && 
                !Authority.getInstance().hasPermission(teamSpace, teamAdminAction)) {
            throw new AirSecurityException("The current user cannot manage the team: %s", teamSpace.getName());
        }
    }


    /**
     * Asserts that the current user can manage the role on the team. 
     * @param team
     * @param role
     * @throws AirSecurityException If the current user is not allowed to manage the role. 
     */
    public void assertCurrentUserCanManageRoleOnTeam(TeamSpace team, Role role) throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null) {
            SecurityUser currentUser = userLookup.getCurrentUser();
            if (currentUser != null && !isUserManageableRoleForTeam(currentUser, team, role)) {
                throw new AirSecurityException("The current user cannot manage membership for role %s", role.getName());
            }
        }
    }
    
    
    public Set<SecurityUser> getUsersWithActionToResource(Action action, SecurityResource resource) throws AirSecurityException {
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        for (Role role : SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action)) {
            users.addAll(SecurityConfiguration.getUserFactory().getUsersInRoleForResource(role, resource));
        }
        return users;
    }
}
