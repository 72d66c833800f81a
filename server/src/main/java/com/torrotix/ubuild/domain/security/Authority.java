package com.torrotix.ubuild.domain.security;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.Action;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Authority is the main class responsible for checking security on persistent objects.
 */
public class Authority {

    /** log */
    private static final Logger log = Logger.getLogger(Authority.class);

    public static final String ADMIN_USERNAME = "admin";

    public static Authority getInstance() {
        Authority result = threadBoundAuth.get();
        if (result == null) {
            result = new Authority();
        }
        return result;
    }
    
    private static ThreadLocal<Authority> threadBoundAuth = new ThreadLocal<Authority>();

    private UBuildUser user = null;

    private final HashMap<Handle, UBuildActionCache> hasPermissionCache = new HashMap<Handle, UBuildActionCache>();

    private final UBuildActionCache functionalActionCache = new UBuildActionCache();

    /**
     * Constructs the object for active user in the current thread.
     */
    protected Authority() {
    }

    public boolean isBound() {
        return this.equals(threadBoundAuth.get());
    }

    public void bindThread() {
        if (isBound()) {
            log.warn("This thread is already bound to this Authority");
        } else {
            Object that = threadBoundAuth.get();
            if (that != null) {
                log.warn("Supplanting previously bound Authority");
            }
            threadBoundAuth.set(this);
        }
    }
    
    public void unbindThread() {
        Object that = threadBoundAuth.get();
        if (that == null) {
            log.warn("Authority attempting to unbind from thread that is not currently bound");
        } else if (!this.equals(that)) {
            log.warn("Authority attempting to unbind from thread that is bound to a different Authority");
        } else {
            threadBoundAuth.set(null);
        }
    }

    /**
     * Asserts the given user is permitted to perform the given action on the given object.
     * 
     * @param handle the handle of the object.
     */
    public void assertPermission(Handle handle, UBuildAction action) {
        assertPermission(handle.dereference(), action);
    }

    /**
     * Asserts the given user is permitted to perform the given action on the given object.
     * 
     * @param persistent the object to check.
     */
    public void assertPermission(Persistent persistent, UBuildAction action) {
        assertPermission((AbstractSecuredPersistent)persistent, action);
    }

    /**
     * Asserts the given user is permitted to perform the given action on the given object.
     * 
     * @param persistent the object to check.
     */
    public void assertPermission(SecuredPersistent persistent, UBuildAction action) {
        if (!checkPermission(persistent, action)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(action, persistent.getName());
        }
    }

    /**
     * Determines if the given user is permitted to perform the given action on the given object.
     * 
     * @param handle the handle of the object.
     * @return true if the user has permission, false if not.
     * @throws PersistenceException
     */
    public boolean hasPermission(Handle handle, UBuildAction action)
            throws PersistenceException {
        return checkPermission((AbstractSecuredPersistent) handle.dereference(), action);
    }

    /**
     * Determines if the given user is permitted to perform the given action on the given object.
     * 
     * @param persistent the object to check.
     * @return true if the user has permission, false if not.
     */
    public boolean hasPermission(SecuredPersistent persistent, UBuildAction action) {
        return checkPermission(persistent, action);
    }

    /**
     * Asserts the given user is permitted to perform the given action. Should not be called for
     * per-object actions.
     * 
     * @param action the action to check.
     */
    public void assertPermission(UBuildAction action) {
        if (!hasPermission(action)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(action);
        }
    }

    /**
     * Asserts the current user has all permissions. If any permission is denied, throws security exception.
     */
    public void assertPermissions(UBuildAction... actions) {
        if (actions != null) {
            for (UBuildAction action : actions) {
                if (!hasPermission(action)) {
                    throw AuthorizationRuntimeException.createExceptionForCurrentUser(action);        
                }
            }
        }
    }
    /**
     * Asserts the current user has at least one permission from the list. If no permission is granted, throws security exception.
     */
    public void assertAtLeastOnePermission(UBuildAction... actions) {
        boolean hasOnePermission = false;
        if (actions != null) {
            for (UBuildAction action : actions) {
                if (hasPermission(action)) {
                    hasOnePermission = true;
                    break;
                }    
            }
        }
        if (!hasOnePermission) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(actions);    
        }
    }

    /**
     * Determines if the given user is permitted to perform the given action. Should not be called for
     * per-object actions.
     * 
     * @param action the action to check.
     * @return true if the user has permission, false if not.
     */
    public boolean hasPermission(UBuildAction action) {
        flushCacheIfUserChanged();
        Boolean hasPermission = this.functionalActionCache.get(action);
        
        if (hasPermission == null) {
            UBuildUser user = getCurrentUser();

            if (user != null && (user.isUBuild() || user.isAdmin())) {
                log.trace("User is a system user, permission granted.");
                hasPermission = true;
            }
            else if (user == null) {
                hasPermission = false;
            }
            else {
                SecurityUser securityUser = user.getSecurityUser();
                ActionFactory factory = SecurityConfiguration.getActionFactory();
                com.torrotix.security.Action securityAction = action.getSecurityAction();
                SecurityResourceType resourceType = securityAction.getResourceType();
                List<com.torrotix.security.Action> userActionList =
                    factory.getAllActionsUserHasToResourceType(securityUser, resourceType);
                if (userActionList == null) {
                    hasPermission = false;
                }
                else {
                    hasPermission = userActionList.contains(securityAction);
                }
                this.functionalActionCache.put(action, hasPermission);
            }
        }

        return hasPermission;
    }

    /**
     * @return an array of UBuildUser objects.
     */
    public UBuildUser[] getUsersWithPermissionToPersistent(SecuredPersistent persistent, UBuildAction action)
            throws PersistenceException {
        Set<com.torrotix.security.SecurityUser> securityUsers = new com.torrotix.security.SecurityHelper()
                .getUsersWithActionToResource(action.getSecurityAction(), persistent.getSecurityResource());

        return UBuildUserFactory.getInstance().restoreAllForSecurityUsers(securityUsers);
    }

    /**
     * @see getUsersWithPermissionToPersistent(SecuredPersistent persistent, UBuildAction action)
     */
    public UBuildUser[] getUsersWithPermissionToPersistent(Handle handle, UBuildAction action)
            throws PersistenceException {
        return getUsersWithPermissionToPersistent((SecuredPersistent) handle.dereference(), action);
    }

    public synchronized void flushCache() {
        hasPermissionCache.clear();
        this.functionalActionCache.clear();
    }

    protected UBuildUser getCurrentUser() {
        return new SecurityHelper().getCurrentUser();
    }
    
    /**
     * If this object is new, or the user is Ubuild or Admin, return true.
     * Otherwise, ask the DB to check the security for this action on the
     * given SecuredPersistent object.
     * @param persistent a SecuredPersistent to check permissions for
     * @param action a UBuildAction to check
     * @return true if permission granted.
     */    
    protected synchronized boolean checkPermission(SecuredPersistent persistent, UBuildAction action) {
        boolean hasPermission = false;

        if (persistent != null && action != null) {
            boolean debugEnabled = log.isDebugEnabled();
            log.debug("Checking " + action.getName() + " on " + persistent.getClass().getSimpleName()
                    + " [" + persistent.getId() + "]");
    
            flushCacheIfUserChanged();
    
            if (persistent.isNew()) {
                log.trace("Object is new, permission granted.");
                hasPermission = true;
            }
            else if (this.user != null
                    && (this.user.isUBuild() || this.user.isAdmin())) {
                log.trace("User is a system user, permission granted.");
                hasPermission = true;
            }
            else {
                Handle handle = Handle.valueOf(persistent);
                Boolean cachedPermission = null;
    
                UBuildActionCache actionCache = getCachedPersistentActionMap(handle);
                if (actionCache != null) {
                    cachedPermission = actionCache.get(action);
                }
    
                if (cachedPermission != null) {
                    if (debugEnabled) {
                        log.debug("Returning cached action '" + action.getName()
                                + "' to '" + persistent.getName() + "' of "
                                + cachedPermission);
                    }
                    hasPermission = cachedPermission;
                }
                else {
                    SecurityResource resource = persistent.getSecurityResource();
                    if (resource == null) {
                        log.debug("Resource not found for persistent '" + persistent.getName() + "', granted access.");
                        hasPermission = true;
                    }
                    else {
                        log.trace("Checking database for action '" + action.getName() + "' to '"
                                + persistent.getName() + "'.");
                        try {
                            hasPermission = checkSecurityPermission(resource, action);
                        }
                        catch (com.torrotix.security.SecurityException e) {
                            log.error("Error checking action '" + action.getName() + "' to '"
                                    + persistent.getName() + "'.", e);
                            return false;
                        }
                    }
    
                    if( actionCache == null ) {
                        actionCache = new UBuildActionCache();
                        setCachedPersistentActionMap(handle, actionCache);
                    }
                    if (debugEnabled) {
                        log.debug("Caching action of '" + action.getName() + "' to '"
                                + persistent.getName() + "' of " + hasPermission);
                    }
                    actionCache.put(action, hasPermission);
                }
            }
        }

        return hasPermission;
    }

    protected UBuildActionCache getCachedPersistentActionMap(Handle handle) {
        return this.hasPermissionCache.get(handle);
    }
    
    protected void setCachedPersistentActionMap(Handle handle, UBuildActionCache actionMap) {
        this.hasPermissionCache.put(handle, actionMap);
    }

    protected synchronized void flushCacheIfUserChanged() {
        UBuildUser currentUser = getCurrentUser();
        if (!ObjectUtil.isEqual(currentUser, this.user)) {
            if (log.isTraceEnabled()) {
                log.trace("Authority user has changed from " + this.user + " to " + currentUser);
            }
            flushCache();
            this.user = currentUser;
        }
    }
    
    /**
     * Get the resource passed in Persistent object. If the given object is already a
     * resource, return that. Otherwise, get the resource.
     * @throws PersistenceException
     */
    protected SecurityResource getResource(Persistent persistent)
            throws PersistenceException {
        
        SecurityResource resource = null;
        
        if (persistent instanceof SecurityResource){
            resource = (SecurityResource)persistent;
        }
        else {
            resource = SecurityConfiguration.getResourceFactory().getResourceById(
                            String.valueOf(persistent.getId()));
        }
        
        return resource;
    }

    /**
     * @param resource the resource to check
     * @param action the action to check
     * @return true is permission granted.
     * @throws com.torrotix.security.SecurityException 
     */
    protected boolean checkSecurityPermission(SecurityResource resource, UBuildAction action)
        throws com.torrotix.security.SecurityException {
        
        SecurityUser securityUser = getCurrentUser().getSecurityUser();
        com.torrotix.security.Action securityAction = action.getSecurityAction();
        boolean allowed =  SecurityConfiguration.getUserFactory()
                .checkUserAccess(securityUser, securityAction, resource);
        return allowed;
    }

    /**
     * Determines if the given user's authentication realm allows password editing.
     * @param user the user.
     * @return true if password change is allowed.
     */
    public boolean allowPasswordChange(UBuildUser user) {
        return allowPasswordChange(user.getAuthenticationRealm()); 
    }
    
    /**
     * Determines if the given authentication realm allows password editing through Ubuild
     * @param realm
     * @return
     */
    public boolean allowPasswordChange(AuthenticationRealm realm) 
    {
        return AuthenticationRealmType.Internal.getLoginModuleClassName().equals(realm.getLoginModuleClassName());
    }

    /**
     * Determines if the given authentication realm allows user management.
     * @param realm the authentication realm.
     * @return true if user management is allowed.
     */
    public boolean allowUserManagement(AuthenticationRealm realm) 
    {
        return !AuthenticationRealmType.SSO.getLoginModuleClassName().equals(realm.getLoginModuleClassName());
    }
    
    /**
     * Determines if the given user's authentication realm allows group management.
     * @param user the user.
     * @return true if group management is allowed.
     */
    public boolean allowGroupManagement(UBuildUser user) {
        return allowGroupManagement(user.getAuthenticationRealm()); 
    }
    
    /**
     * Determines if the authorization realm of the given authentication realm allows group management.
     * @param realm the authentication realm.
     * @return true if group management is allowed.
     */
    public boolean allowGroupManagement(AuthenticationRealm realm) {
        return allowGroupManagement(realm.getAuthorizationRealm());  
    }
    
    /**
     * Determines if the given authorization realm allows group management.
     * @param realm the authorization realm.
     * @return true if group management is allowed.
     */
    public boolean allowGroupManagement(AuthorizationRealm realm) {
        return AuthorizationRealmType.Internal.getAuthModuleClassName().equals(realm.getAuthorizationModuleClassName());
    }
}
