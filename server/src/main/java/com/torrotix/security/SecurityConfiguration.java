/*
 * Process-wide registry of the security library's settings, held in one instance created when the
 * class loads and returned by getInstance. Setters install the persistence factories, the user
 * lookup, the admin action names, the special ids, the policy, the checks, the audit hook and the
 * event listeners. The static factory getters read straight from that instance. Single values sit
 * in volatile fields, and the id sets and the listener list are copy-on-write collections, so
 * writes made on one thread are seen on others without locking.
 */
package com.torrotix.security;

import com.torrotix.security.event.SecurityEvent;
import com.torrotix.security.event.SecurityEventListener;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.AuthorizationRealmFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.GroupMapperFactory;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * The settings of the security library for this process: the persistence factories, how the
 * current user is found, the special ids (system role and team, users with all permissions,
 * objects that cannot be deleted), the admin actions, and the audit and event hooks.
 */
public class SecurityConfiguration {

    /**
     * This logger is used only by the default audit factory below.
     */
    private static final Logger auditLog = Logger.getLogger("com.torrotix.security.audit");

    /**
     * Because it is created eagerly, getInstance never returns null and always returns this same
     * object.
     */
    private static final SecurityConfiguration instance = new SecurityConfiguration();

    public static SecurityConfiguration getInstance() {
        return instance;
    }

    /**
     * Each factory stays null until its setter runs, and the static getters return that null to
     * callers.
     */
    private volatile UserFactory userFactory;
    private volatile GroupFactory groupFactory;
    private volatile RoleFactory roleFactory;
    private volatile ActionFactory actionFactory;
    private volatile ResourceFactory resourceFactory;
    private volatile ResourceRoleFactory resourceRoleFactory;
    private volatile ResourceTypeFactory resourceTypeFactory;
    private volatile TeamFactory teamFactory;
    private volatile AuthTokenFactory authTokenFactory;
    private volatile AuthenticationRealmFactory authenticationRealmFactory;
    private volatile AuthorizationRealmFactory authorizationRealmFactory;
    private volatile GroupMapperFactory groupMapperFactory;

    /**
     * The field is volatile so that a value set at startup on one thread is visible to request
     * threads without locking.
     */
    private volatile UserLookup userLookup;
    private volatile String securityAdminActionName;
    private volatile String teamAdminActionName;
    private volatile String systemRoleId;
    private volatile String systemTeamId;
    private volatile SecurityPolicy securityPolicy;
    /**
     * The default is the base checks, which require the security admin action; a subclass can be
     * installed to apply other rules.
     */
    private volatile DefaultFineGrainedSecurityChecks fineGrainedSecurityChecks =
            new DefaultFineGrainedSecurityChecks();
    /**
     * Copy-on-write sets suit ids that are added rarely and read on every check; each add copies
     * the backing array, and adding a duplicate id has no effect.
     */
    private final Set<String> userIdsWithAllPermissions = new CopyOnWriteArraySet<String>();
    private final Set<String> userIdsWithNoPermissions = new CopyOnWriteArraySet<String>();
    private final Set<String> nonDeletableIds = new CopyOnWriteArraySet<String>();
    /**
     * fireEvent iterates over a snapshot of this list, so a listener added during an event is not
     * called for that event and iteration never throws ConcurrentModificationException.
     */
    private final List<SecurityEventListener> eventListeners =
            new CopyOnWriteArrayList<SecurityEventListener>();

    /**
     * Until another is set, audit entries go to the "com.torrotix.security.audit" log.
     */
    private volatile SecurityAuditFactory auditFactory = new SecurityAuditFactory() {
        @Override
        public void createAuditEntry(SecurityUser user, String action, String description,
                String type, String name, String id, String status) {
            // This writes one info line per entry. For example, status Success, action CREATE,
            // type Group, name admins, id 42 and a null user give "Success CREATE Group 'admins'
            // (42) by null: " followed by the description.
            auditLog.info(status + " " + action + " " + type + " '" + name + "' (" + id + ") by "
                    + (user == null ? null : user.getName()) + ": " + description);
        }
    };

    /**
     * Protected so that only subclasses can construct another instance, though the static getters
     * still read the instance created above.
     */
    protected SecurityConfiguration() {
    }

    //----------------------------------------------------------------------
    // factories
    //----------------------------------------------------------------------

    public static UserFactory getUserFactory() {
        // The static getters go through the shared instance, so a caller does not need to hold it.
        return instance.userFactory;
    }

    public static GroupFactory getGroupFactory() {
        return instance.groupFactory;
    }

    public static RoleFactory getRoleFactory() {
        return instance.roleFactory;
    }

    public static ActionFactory getActionFactory() {
        return instance.actionFactory;
    }

    public static ResourceFactory getResourceFactory() {
        return instance.resourceFactory;
    }

    public static ResourceRoleFactory getResourceRoleFactory() {
        return instance.resourceRoleFactory;
    }

    public static ResourceTypeFactory getResourceTypeFactory() {
        return instance.resourceTypeFactory;
    }

    public static TeamFactory getTeamFactory() {
        return instance.teamFactory;
    }

    public static AuthTokenFactory getAuthTokenFactory() {
        return instance.authTokenFactory;
    }

    public static AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return instance.authenticationRealmFactory;
    }

    public static AuthorizationRealmFactory getAuthorizationRealmFactory() {
        return instance.authorizationRealmFactory;
    }

    public static GroupMapperFactory getGroupMapperFactory() {
        return instance.groupMapperFactory;
    }

    /**
     * Setting a factory replaces the field; code that has already fetched the previous factory
     * keeps the one it holds.
     */
    public void setUserFactory(UserFactory userFactory) {
        this.userFactory = userFactory;
    }

    public void setGroupFactory(GroupFactory groupFactory) {
        this.groupFactory = groupFactory;
    }

    public void setRoleFactory(RoleFactory roleFactory) {
        this.roleFactory = roleFactory;
    }

    public void setActionFactory(ActionFactory actionFactory) {
        this.actionFactory = actionFactory;
    }

    public void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    public void setResourceRoleFactory(ResourceRoleFactory resourceRoleFactory) {
        this.resourceRoleFactory = resourceRoleFactory;
    }

    public void setResourceTypeFactory(ResourceTypeFactory resourceTypeFactory) {
        this.resourceTypeFactory = resourceTypeFactory;
    }

    public void setTeamFactory(TeamFactory teamFactory) {
        this.teamFactory = teamFactory;
    }

    public void setAuthTokenFactory(AuthTokenFactory authTokenFactory) {
        this.authTokenFactory = authTokenFactory;
    }

    public void setAuthenticationRealmFactory(AuthenticationRealmFactory factory) {
        this.authenticationRealmFactory = factory;
    }

    public void setAuthorizationRealmFactory(AuthorizationRealmFactory factory) {
        this.authorizationRealmFactory = factory;
    }

    public void setGroupMapperFactory(GroupMapperFactory groupMapperFactory) {
        this.groupMapperFactory = groupMapperFactory;
    }

    //----------------------------------------------------------------------
    // users and actions
    //----------------------------------------------------------------------

    public UserLookup getUserLookup() {
        return userLookup;
    }

    public void setUserLookup(UserLookup userLookup) {
        this.userLookup = userLookup;
    }

    public void setSecurityAdminActionName(String name) {
        this.securityAdminActionName = name;
    }

    /**
     * @return the action that allows managing all security data, or null if none is configured
     */
    public Action getSecurityAdminAction() {
        // The action is looked up by name on every call rather than cached here, so a name change
        // through the setter takes effect at once.
        return getAction(securityAdminActionName);
    }

    public void setTeamAdminActionName(String name) {
        this.teamAdminActionName = name;
    }

    /**
     * @return the action that allows managing the members of a team, or null if none is
     * configured
     */
    public Action getTeamAdminAction() {
        return getAction(teamAdminActionName);
    }

    /**
     * A null name yields null without touching the action factory; any other name needs the action
     * factory to be set first.
     */
    private Action getAction(String name) {
        return name == null ? null : getActionFactory().getActionByName(name);
    }

    public String getSystemRoleId() {
        return systemRoleId;
    }

    public void setSystemRoleId(String systemRoleId) {
        this.systemRoleId = systemRoleId;
    }

    /**
     * @return the id of the team every new resource is added to, or null
     */
    public String getSystemTeamId() {
        return systemTeamId;
    }

    public void setSystemTeamId(String systemTeamId) {
        this.systemTeamId = systemTeamId;
    }

    public void addUserIdWithAllPermissions(String userId) {
        userIdsWithAllPermissions.add(userId);
    }

    /**
     * Membership is an exact, case-sensitive string match on the id.
     */
    public boolean isUserWithAllPermissions(String userId) {
        return userIdsWithAllPermissions.contains(userId);
    }

    public void addUserIdWithNoPermissions(String userId) {
        userIdsWithNoPermissions.add(userId);
    }

    public boolean isUserWithNoPermissions(String userId) {
        return userIdsWithNoPermissions.contains(userId);
    }

    public void addNonDeletableId(String id) {
        nonDeletableIds.add(id);
    }

    /**
     * Any id counts as deletable unless it was registered through addNonDeletableId, including ids
     * never seen before.
     */
    public boolean isDeletable(String id) {
        return !nonDeletableIds.contains(id);
    }

    //----------------------------------------------------------------------
    // checks, audit and events
    //----------------------------------------------------------------------

    public DefaultFineGrainedSecurityChecks getFineGrainedSecurityChecks() {
        return fineGrainedSecurityChecks;
    }

    public void setFineGrainedSecurityChecks(DefaultFineGrainedSecurityChecks checks) {
        // This takes a subclass of the default checks to change what the user factories assert
        // before they change users.
        this.fineGrainedSecurityChecks = checks;
    }

    /**
     * @return the policy for adding resources to teams, or null if none is set
     */
    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public SecurityAuditFactory getAuditFactory() {
        return auditFactory;
    }

    public void setAuditFactory(SecurityAuditFactory auditFactory) {
        // This replaces the log-writing default installed at construction, and no field keeps that
        // default afterwards.
        this.auditFactory = auditFactory;
    }

    public void addEventListener(SecurityEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * A caller can use this to avoid building an event object when no listener is registered.
     */
    public boolean hasEventListeners() {
        return !eventListeners.isEmpty();
    }

    /**
     * Hands the event to every listener, in the order they were added.
     */
    public void fireEvent(SecurityEvent event) {
        // Listeners run on the calling thread one after another; an exception from one leaves the
        // loop, so listeners added after it do not receive the event.
        for (SecurityEventListener listener : eventListeners) {
            listener.handleEvent(event);
        }
    }
}
