/*
 * Maps secured domain classes to their security resource types, finds the actions defined on those
 * types, and checks or lists what the current user from UserLookup may do with them. Most checks
 * start from a class, resolve its SecurityResourceType through the type factory, pick an Action by
 * name or name pattern, and then ask the action, role or team factories for the user's grants.
 * Users who UserLookup reports as admin pass every hasAction check and see every action of a type.
 * Callers normally reach the methods through the shared instance from getInstance, which
 * setInstance can swap. Team-mapping helpers attach or detach resource roles on a secured object's
 * security resource, and they treat the system team specially.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.hibernate.HibernateResourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Holds the fixed ids of resource types, roles, users and realms, and the action names that the
 * lookups below compare against Action.getName() by exact text or by prefix and suffix.
 */
public class SecuritySchemaHelper {

    // resource types

    public static final String AGENT_RESOURCE_TYPE_ID = "20000000000000000000000000000106"; //$NON-NLS-1$

    /**
     * Each resource type id here is passed to ResourceTypeFactory.getResourceTypeById in
     * getResourceTypeForSecuredClass, so the secured class and the id must stay paired the way
     * that method's branches pair them.
     */
    public static final String AGENT_POOL_RESOURCE_TYPE_ID = "20000000000000000000000000000107"; //$NON-NLS-1$

    public static final String AGENT_RELAY_RESOURCE_TYPE_ID = "20000000000000000000000000000114"; //$NON-NLS-1$

    public static final String APPLICATION_RESOURCE_TYPE_ID = "20000000000000000000000000000100"; //$NON-NLS-1$

    public static final String APPLICATION_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000112"; //$NON-NLS-1$

    public static final String COMPONENT_RESOURCE_TYPE_ID = "20000000000000000000000000000101"; //$NON-NLS-1$

    public static final String COMPONENT_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000102"; //$NON-NLS-1$

    public static final String ENVIRONMENT_RESOURCE_TYPE_ID = "20000000000000000000000000000103"; //$NON-NLS-1$

    public static final String ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000113"; //$NON-NLS-1$

    public static final String LICENSE_RESOURCE_TYPE_ID = "20000000000000000000000000000108"; //$NON-NLS-1$

    public static final String PROCESS_RESOURCE_TYPE_ID = "20000000000000000000000000000109"; //$NON-NLS-1$

    public static final String RESOURCE_RESOURCE_TYPE_ID = "20000000000000000000000000000104"; //$NON-NLS-1$

    public static final String RESOURCE_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000110"; //$NON-NLS-1$

    public static final String CLOUD_CONNECTION_RESOURCE_TYPE_ID = "20000000000000000000000000000111"; //$NON-NLS-1$

    public static final String SERVER_RESOURCE_TYPE_ID = "20000000000000000000000000000115"; //$NON-NLS-1$

    public static final String SYSTEM_RESOURCE_TYPE_ID = "20000000000000000000000000000201"; //$NON-NLS-1$

    public static final String UI_RESOURCE_TYPE_ID = "20000000000000000000000000000200"; //$NON-NLS-1$

    // actions

    public static final String DELETE = "Delete"; //$NON-NLS-1$

    /**
     * isWriteAction matches only this exact name, so the write action of a type is whichever of
     * its actions carries this text.
     */
    public static final String EDIT_BASIC_SETTINGS = "Edit Basic Settings"; //$NON-NLS-1$

    public static final String MANAGE_PROPERTIES = "Manage Properties"; //$NON-NLS-1$

    /**
     * getTeamActionForResourceType looks this name up on a type, and addTeamMapping and
     * removeTeamMapping assert it on the secured object before changing any mapping.
     */
    public static final String MANAGE_TEAMS = "Manage Teams"; //$NON-NLS-1$

    public static final String MANAGE_ENVIRONMENT_TEMPLATES = "Manage Environment Templates"; //$NON-NLS-1$

    public static final String MANAGE_COMPONENT_TAGS = "Manage Component Tags"; //$NON-NLS-1$

    public static final String CREATE_FROM_TEMPLATE = "Create From Template"; //$NON-NLS-1$

    public static final String CREATE_PROCESSES = "Create Processes"; //$NON-NLS-1$

    public static final String READ = "Read"; //$NON-NLS-1$

    public static final String EXECUTE = "Execute"; //$NON-NLS-1$

    public static final String AGENT_ADD_TO_AGENT_POOL = "Add to Agent Pool"; //$NON-NLS-1$

    public static final String AGENT_CREATE_RESOURCES = "Create Resources"; //$NON-NLS-1$

    public static final String AGENT_MANAGE_IMPERSONATION = "Manage Impersonation"; //$NON-NLS-1$

    public static final String AGENT_MANAGE_VERSION_IMPORTS = "Manage Version Imports"; //$NON-NLS-1$

    public static final String AGENT_UPGRADE = "Upgrade Agents"; //$NON-NLS-1$

    public static final String AGENT_INSTALL_REMOTE = "Install Remote Agents"; //$NON-NLS-1$

    /**
     * This holds the same text as AGENT_CREATE_RESOURCES. Lookups search the actions of one
     * resource type at a time, so equal names on different types resolve to different Action
     * objects.
     */
    public static final String AGENTPOOL_CREATE_RESOURCES = "Create Resources"; //$NON-NLS-1$

    public static final String AGENTPOOL_MANAGE_POOL_MEMBERS = "Manage Pool Members"; //$NON-NLS-1$

    public static final String APPLICATION_MANAGE_BLUEPRINTS = "Manage Blueprints"; //$NON-NLS-1$

    public static final String APPLICATION_MANAGE_COMPONENTS = "Manage Components"; //$NON-NLS-1$

    public static final String APPLICATION_MANAGE_ENVIRONMENTS = "Manage Environments"; //$NON-NLS-1$

    public static final String APPLICATION_MANAGE_PROCESSES = "Manage Processes"; //$NON-NLS-1$

    public static final String APPLICATION_MANAGE_SNAPSHOTS = "Manage Snapshots"; //$NON-NLS-1$

    public static final String APPLICATION_RUN_COMPONENT_PROCESSES = "Run Component Processes"; //$NON-NLS-1$

    /**
     * Four constants share this text, one each for application, application template, component
     * and component template. They stay distinct only because every name lookup is scoped to a
     * single resource type.
     */
    public static final String APPLICATION_TEMPLATE_MANAGE_PROCESSES = "Manage Processes"; //$NON-NLS-1$

    public static final String COMPONENT_MANAGE_CONFIG_TEMPLATES = "Manage Configuration Templates"; //$NON-NLS-1$

    public static final String COMPONENT_MANAGE_PROCESSES = "Manage Processes"; //$NON-NLS-1$

    public static final String COMPONENT_MANAGE_VERSIONS = "Manage Versions"; //$NON-NLS-1$

    public static final String COMPONENT_TEMPLATE_MANAGE_PROCESSES = "Manage Processes"; //$NON-NLS-1$

    public static final String ENVIRONMENT_CREATE = "Create Environments"; //$NON-NLS-1$

    public static final String ENVIRONMENT_MANAGE_APPROVAL_PROCESSES = "Manage Approval Processes"; //$NON-NLS-1$

    public static final String ENVIRONMENT_MANAGE_BASE_RESOURCES = "Manage Base Resources"; //$NON-NLS-1$

    public static final String RESOURCE_MANAGE_IMPERSONATION = "Manage Impersonation"; //$NON-NLS-1$

    public static final String RESOURCE_MANAGE_CHILDREN = "Manage Children"; //$NON-NLS-1$

    public static final String RESOURCE_MAP_TO_ENVIRONMENTS = "Map to Environments"; //$NON-NLS-1$

    public static final String RESOURCE_TEMPLATE_MANAGE_RESOURCES = "Manage Resources"; //$NON-NLS-1$

    public static final String SYSTEM_ADD_TEAM_MEMBERS = "Add Team Members"; //$NON-NLS-1$

    public static final String SYSTEM_MANAGE_RESOURCE_ROLES = "Manage Resource Roles"; //$NON-NLS-1$

    /**
     * getTeamsUserCanEditTeamsIn checks this action with a null resource type, so it is resolved
     * by name alone through ActionFactory.getActionByName.
     */
    public static final String SYSTEM_MANAGE_SECURITY = "Manage Security"; //$NON-NLS-1$

    public static final String SYSTEM_MANAGE_PLUGINS = "Manage Plugins"; //$NON-NLS-1$

    public static final String SYSTEM_READ_ARTIFACT_LIST = "Read Artifact Set List"; //$NON-NLS-1$
    
    public static final String SYSTEM_MANAGE_PROCESSING_SCRIPTS = "Manage Post Processing Scripts"; //$NON-NLS-1$

    public static final String MANAGE_AUTH_TOKEN_RESTRICTIONS = "Manage Auth Token Restrictions"; //$NON-NLS-1$

    public static final String VIEW_BASIC_SYSTEM_SETTINGS = "View Basic System Settings"; //$NON-NLS-1$

    public static final String EDIT_BASIC_SYSTEM_SETTINGS = "Edit Basic System Settings"; //$NON-NLS-1$

    public static final String VIEW_LOCKS = "View Locks"; //$NON-NLS-1$

    public static final String RELEASE_LOCKS = "Release Locks"; //$NON-NLS-1$

    public static final String MANAGE_DIAGNOSTICS = "Manage Diagnostics"; //$NON-NLS-1$

    public static final String MANAGE_NOTIFICATION_SCHEMES = "Manage Notification Schemes"; //$NON-NLS-1$

    public static final String MANAGE_STATUSES = "Manage Statuses"; //$NON-NLS-1$

    public static final String VIEW_NETWORK_SETTINGS = "View Network Settings"; //$NON-NLS-1$

    public static final String EDIT_NETWORK_SETTINGS = "Edit Network Settings"; //$NON-NLS-1$

    public static final String MANAGE_AUDIT_LOG = "Manage Audit Log"; //$NON-NLS-1$

    public static final String VIEW_AUDIT_LOG = "View Audit Log"; //$NON-NLS-1$

    public static final String VIEW_OUTPUT_LOG = "View Output Log"; //$NON-NLS-1$

    public static final String MANAGE_BLUEPRINT_DESIGN_INTEGRATIONS =
        "Manage Blueprint Designer Integrations"; //$NON-NLS-1$

    public static final String MANAGE_LOGGING = "Manage Logging Settings"; //$NON-NLS-1$

    public static final String MANAGE_SYSTEM_PROPERTIES = "Manage System Properties"; //$NON-NLS-1$

    public static final String UI_DASHBOARD_TAB = "Dashboard Tab"; //$NON-NLS-1$

    public static final String UI_COMPONENTS_TAB = "Components Tab"; //$NON-NLS-1$

    public static final String UI_APPLICATIONS_TAB = "Applications Tab"; //$NON-NLS-1$

    public static final String UI_CONFIGURATION_TAB = "Configuration Tab"; //$NON-NLS-1$

    public static final String UI_RESOURCES_TAB = "Resources Tab"; //$NON-NLS-1$

    public static final String UI_INVENTORY_TAB = "Inventory Tab"; //$NON-NLS-1$

    public static final String UI_CALENDAR_TAB = "Deployment Calendar Tab"; //$NON-NLS-1$

    public static final String UI_WORK_ITEMS_TAB = "Work Items Tab"; //$NON-NLS-1$

    public static final String UI_REPORTS_TAB = "Reports Tab"; //$NON-NLS-1$

    public static final String UI_SETTINGS_TAB = "Settings Tab"; //$NON-NLS-1$

    public static final String UI_PROCESSES_TAB = "Processes Tab"; //$NON-NLS-1$

    public static final String SUCCESS = "Success"; //$NON-NLS-1$

    public static final String FAILURE = "Failure"; //$NON-NLS-1$

    // others

    public static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000"; //$NON-NLS-1$

    public static final String INTERNAL_AUTHORIZATION_REALM_ID = "20000000000000000000000000000000"; //$NON-NLS-1$

    public static final String INTERNAL_AUTHENTICATION_REALM_ID = "20000000000000000000000000000001"; //$NON-NLS-1$

    public static final String ADMIN_ROLE_ID = "20000000000000000000000000010001"; //$NON-NLS-1$

    public static final String VERSION_IMPORT_ROLE_ID = "979b2e9f-d214-49f6-87c5-6f0403829df1"; //$NON-NLS-1$

    public static final String DISCOVERY_ROLE_ID = "f722b338-01c1-43cb-bc53-853cfb0d2249"; //$NON-NLS-1$

    public static final String CONFIGURE_ROLE_ID = "251a33d3-3e62-47c5-b64e-ad4b0494cecb"; //$NON-NLS-1$

    public static final String AUTOMATION_ENGINEER_ROLE_ID = "152af02e-1c31-4d8c-95bf-36e20851a83d"; //$NON-NLS-1$

    public static final String SYSTEM_USER_ID = "20000000000000000000000111000000"; //$NON-NLS-1$

    public static final String NOBODY_USER_ID = "20000000000000000000011111000000"; //$NON-NLS-1$

    public static final String ADMIN_USER_ID = "20000000000000000000000001000000"; //$NON-NLS-1$

    public static final String VERSION_IMPORT_USER_ID = "3bc38da4-4811-4aa6-bef3-05d87d34d0b5"; //$NON-NLS-1$

    public static final String DISCOVERY_USER_ID = "fcb9ec26-4f0d-4c8a-83df-2a55afcb7153"; //$NON-NLS-1$

    public static final String CONFIGURE_USER_ID = "79f349d5-0c10-476b-a8ca-35367cf689c9"; //$NON-NLS-1$

    public static final String NO_PERMISSIONS_USER_ID = "cb696ca8-108c-4418-8aee-8e8cc7482078"; //$NON-NLS-1$

    /**
     * The shared instance that getInstance returns. It is created eagerly when the class loads and
     * can be replaced through setInstance.
     */
    private static SecuritySchemaHelper instance = new SecuritySchemaHelper();

    public static SecuritySchemaHelper getInstance() {
       return instance;
    }

    /**
     * Replaces the shared helper instance.
     */
    public static void setInstance(SecuritySchemaHelper instance) {
        SecuritySchemaHelper.instance = instance;
    }

    /**
     * Resolves the type from the runtime class of the object, so a subclass resolves to the branch
     * that its first matching superclass or interface selects.
     */
    public String getResourceTypeIdForSecuredObject(UDSecured secured) {
        return getResourceTypeIdForSecuredClass(secured.getClass());
    }

    public String getResourceTypeIdForSecuredClass(Class<? extends UDSecured> secured) {
        return getResourceTypeForSecuredClass(secured).getId();
    }

    public SecurityResourceType getResourceTypeForSecuredObject(UDSecured secured) {
        return getResourceTypeForSecuredClass(secured.getClass());
    }

    /**
     * Branches run in order and the first isAssignableFrom match wins, so a class assignable to
     * more than one listed type gets the earlier one. For example, any subclass of Application
     * resolves to APPLICATION_RESOURCE_TYPE_ID before later branches are tried.
     */
    public SecurityResourceType getResourceTypeForSecuredClass(Class<? extends UDSecured> secured) {
        ResourceTypeFactory factory = SecurityConfiguration.getResourceTypeFactory();

        SecurityResourceType type;

        // isAssignableFrom is called on the listed type with the argument, so the argument may be
        // that type itself or any subtype of it.
        if (Application.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(APPLICATION_RESOURCE_TYPE_ID);
        }
        else if (ApplicationTemplate.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(APPLICATION_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Environment.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(ENVIRONMENT_RESOURCE_TYPE_ID);
        }
        else if (EnvironmentTemplate.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Component.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(COMPONENT_RESOURCE_TYPE_ID);
        }
        else if (ComponentTemplate.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(COMPONENT_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Resource.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(RESOURCE_RESOURCE_TYPE_ID);
        }
        else if (ResourceTemplate.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(RESOURCE_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (CloudConnection.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(CLOUD_CONNECTION_RESOURCE_TYPE_ID);
        }
        else if (Agent.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(AGENT_RESOURCE_TYPE_ID);
        }
        else if (AgentPool.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(AGENT_POOL_RESOURCE_TYPE_ID);
        }
        else if (Relay.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(AGENT_RELAY_RESOURCE_TYPE_ID);
        }
        else if (Server.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(SERVER_RESOURCE_TYPE_ID);
        }
        else if (SecuredPersistentProcess.class.isAssignableFrom(secured)) {
            type = factory.getResourceTypeById(PROCESS_RESOURCE_TYPE_ID);
        }
        else {
            // Any class not covered by a branch fails here. Every ForSecuredClass method below
            // therefore throws IllegalArgumentException for such a class before it looks at
            // actions.
            throw new IllegalArgumentException("Unrecognized secured type: " + secured.getSimpleName()); //$NON-NLS-1$
        }

        return type;
    }

    /**
     * Returns null when the type has no action that isCreateAction accepts. hasAction then yields
     * false for non-admins and true for admins.
     */
    public Action getCreateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        return getCreateActionForResourceType(resourceType);
    }

    public Action getCreateFromTemplateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        return getCreateFromTemplateActionForResourceType(resourceType);
    }

    /**
     * Walks the type's actions in list order and stops at the first one whose name starts with
     * "Create" and does not end with "From Template", so the order of getActions decides the
     * result when several match.
     */
    public Action getCreateActionForResourceType(SecurityResourceType resourceType) {
        Action createAction = null;
        for (Action action : resourceType.getActions()) {
            if (isCreateAction(action)) {
                createAction = action;
                break;
            }
        }

        return createAction;
    }

    public Action getCreateFromTemplateActionForResourceType(SecurityResourceType resourceType) {
        Action createAction = null;
        for (Action action : resourceType.getActions()) {
            if (isCreateFromTemplateAction(action)) {
                createAction = action;
                break;
            }
        }

        return createAction;
    }

    /**
     * Tracing names: "Create Environments" and "Create Processes" both pass, "Create From
     * Template" fails because of its suffix, and "Read" fails the prefix test.
     */
    public boolean isCreateAction(Action action) {
        String actionName = action.getName();
        // The prefix and suffix tests are case-sensitive, and a null name would throw
        // NullPointerException here.
        return actionName.startsWith("Create") && !actionName.endsWith("From Template"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isCreateFromTemplateAction(Action action) {
        String actionName = action.getName();
        return actionName.startsWith("Create") && actionName.endsWith("From Template"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Action getReadActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        return getReadActionForResourceType(resourceType);
    }

    /**
     * Unlike the create lookups there is no break, so the last matching action in the list wins
     * when several match. When none matches, null is returned.
     */
    protected Action getReadActionForResourceType(SecurityResourceType resourceType) {
        Action readAction = null;
        for (Action action : resourceType.getActions()) {
            if (isReadAction(action)) {
                readAction = action;
            }
        }

        return readAction;
    }

    /**
     * Matches any name beginning with "View", such as "View Audit Log". The READ constant "Read"
     * does not pass this test.
     */
    public boolean isReadAction(Action action) {
        return action.getName().startsWith("View"); //$NON-NLS-1$
    }

    /**
     * Wraps the lookup by exact name and turns a missing action into IllegalArgumentException
     * naming both the class and the requested action.
     */
    public Action getActionForSecuredClass(Class<? extends UDSecured> securedClass, String actionName) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        Action action = getActionForResourceType(resourceType, actionName);

        if (action == null) {
            throw new IllegalArgumentException("Unknown action for " + securedClass.getSimpleName() + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + actionName);
        }
        return action;
    }

    /**
     * Compares names with equals, so matching is exact and case-sensitive. The first match in list
     * order is returned, or null when nothing matches.
     */
    protected Action getActionForResourceType(SecurityResourceType resourceType, String actionName) {
        Action actionToFind = null;
        for (Action action : resourceType.getActions()) {
            if (action.getName().equals(actionName)) {
                actionToFind = action;
                break;
            }
        }

        return actionToFind;
    }

    /**
     * Returns null when the type defines no "Manage Teams" action. The team helpers below pass
     * that null on to the team factory or skip it.
     */
    public Action getTeamActionForResourceType(SecurityResourceType resourceType) {
        return getActionForResourceType(resourceType, MANAGE_TEAMS);
    }

    /**
     * The missing-action message reuses the wording of an unknown class, although here the class
     * resolved and only the write action was absent.
     */
    public Action getWriteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        Action action = getWriteActionForResourceType(resourceType);

        if (action == null) {
            throw new IllegalArgumentException("Unrecognized secured type: " + securedClass.getSimpleName()); //$NON-NLS-1$
        }
        return action;
    }

    /**
     * The last action named EDIT_BASIC_SETTINGS is kept, since the loop does not stop early.
     */
    protected Action getWriteActionForResourceType(SecurityResourceType resourceType) {
        Action writeAction = null;
        for (Action action : resourceType.getActions()) {
            if (isWriteAction(action)) {
                writeAction = action;
            }
        }

        return writeAction;
    }

    public boolean isWriteAction(Action action) {
        return action.getName().equals(EDIT_BASIC_SETTINGS);
    }

    public Action getExecuteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType type = getResourceTypeForSecuredClass(securedClass);
        Action action = getExecuteActionForResourceType(type);

        if (action == null) {
            throw new IllegalArgumentException("Unrecognized secured type: " + securedClass.getSimpleName()); //$NON-NLS-1$
        }
        return action;
    }

    /**
     * The last action whose name starts with "Execute" is kept, because the loop runs to the end.
     */
    protected Action getExecuteActionForResourceType(SecurityResourceType type) {
        Action executeAction = null;
        for (Action action : type.getActions()) {
            if (isExecuteAction(action)) {
                executeAction = action;
            }
        }

        return executeAction;
    }

    public boolean isExecuteAction(Action action) {
        return action.getName().startsWith("Execute"); //$NON-NLS-1$
    }

    /**
     * The action is resolved by exact name on the class's type, and an unknown name throws before
     * any query runs. A null filter means the query is not restricted to particular resources.
     */
    public Set<String> getResourceIdSetUserHasActionTo(Class<? extends UDSecured> securedType, String actionName) {
        Action action = getActionForSecuredClass(securedType, actionName);
        return getResourceIdSetUserHasActionTo(action, null);
    }

    /**
     * The user is not a parameter. The query always runs for the user that UserLookup returns at
     * call time.
     */
    public Set<String> getResourceIdSetUserHasActionTo(Action action, List<String> securityResourceIds) {
        return getResourceIdSetForAction(action, securityResourceIds);
    }

    public Set<String> getResourceIdSetUserHasReadAccessTo(Class<? extends UDSecured> securedType) {
        return getResourceIdSetUserHasActionTo(getReadActionForSecuredClass(securedType), null);
    }

    /**
     * Builds the factory's criteria for resources the current user has the action on and collects
     * the query rows into a set, so a row returned twice appears once in the result.
     */
    private Set<String> getResourceIdSetForAction(Action action, List<String> resourceIdFilter) {
        // The cast requires the configured resource factory to be the Hibernate one, because only
        // that type offers the criteria builder used below.
        HibernateResourceFactory resourceFactory = (HibernateResourceFactory) SecurityConfiguration.getResourceFactory();

        Set<String> result = new HashSet<String>();

        // A null or empty filter both select the unrestricted query, so an empty id list returns
        // every permitted resource and not an empty set.
        if (resourceIdFilter == null || resourceIdFilter.isEmpty()) {
            // get all resources the user has this action on
            DetachedCriteria detachedCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(
                    UserLookup.getUser(), action, action.getResourceType());

            Criteria executableCriteria = UDTxManagerLookup.get().getExecutableCriteria(detachedCriteria);
            // The fetch size only sets how many rows JDBC pulls per round trip. It does not limit
            // how many rows the query returns.
            executableCriteria.setFetchSize(4000);
            result.addAll(executableCriteria.list());
        }
        else {
            // The filter is copied because the loop removes entries, which leaves the caller's
            // list unchanged.
            resourceIdFilter = new ArrayList<String>(resourceIdFilter);
            // query the filter ids in chunks of 500
            while (resourceIdFilter.size() > 0) {
                // Each pass takes up to 500 ids from the head of the list. With 1200 distinct ids
                // the passes run 500, 500 and 200, and with 300 ids there is one pass.
                List<String> resourceIds = new ArrayList<String>(resourceIdFilter.subList(0, Math.min(
                        resourceIdFilter.size(), 500)));
                // removeAll drops every occurrence of each chunk id, including duplicates further
                // down the list. Each pass therefore shrinks the list by at least the chunk, and
                // the loop ends.
                resourceIdFilter.removeAll(resourceIds);
                // only get the chunked ids
                DetachedCriteria detachedCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(
                        UserLookup.getUser(), action, action.getResourceType());
                // A fresh criteria object is built for every chunk, so the IN restriction on
                // resource.id covers only that chunk and never accumulates across passes.
                detachedCriteria.add(Restrictions.in("resource.id", resourceIds)); //$NON-NLS-1$
                Criteria executableCriteria = UDTxManagerLookup.get().getExecutableCriteria(detachedCriteria);
                executableCriteria.setFetchSize(500);
                result.addAll(executableCriteria.list());
            }
        }

        return result;
    }
    
    /**
     * Users with SYSTEM_MANAGE_SECURITY, or admins, get every team. Other users get only the teams
     * where they hold the type's "Manage Teams" action.
     */
    public List<TeamSpace> getTeamsUserCanEditTeamsIn(SecurityResourceType type) {
        final TeamFactory securityFactory = SecurityConfiguration.getTeamFactory();
        final SecurityUser user = UserLookup.getUser();
        final Action teamAction = getTeamActionForResourceType(type);
        
        // hasAction throws TranslatableException if no action with this name exists, so this
        // method fails instead of falling back to the narrower team list.
        Boolean canEditAny = hasAction(SYSTEM_MANAGE_SECURITY, null);
        
        List<TeamSpace> teams;
        if (canEditAny) {
            teams = securityFactory.getAllTeams();
        }
        else {
            teams = securityFactory.getAllTeamsWhereUserHasAction(user, teamAction);
        }

        return teams;
    }

    /**
     * Collects teams where the user holds the type's team action or create action, then narrows
     * them by the user's default-team preference. Each remaining team is paired with the user's
     * resource roles that carry either action.
     */
    public Map<TeamSpace, List<SecurityResourceRole>> getDefaultTeamsForUserAndType(SecurityResourceType type) {
        final TeamFactory securityFactory = FactoryLookup.getTeamFactory();
        final SecurityUser user = UserLookup.getUser();
        final Action teamAction = getTeamActionForResourceType(type);
        final Action createAction = getCreateActionForResourceType(type);

        // get teams using user prefs
        // depending on user prefs: specific teams, all teams (that they can assign to objects), no teams

        // get all of the teams the user can assign to a new object
        List<TeamSpace> teams = securityFactory.getAllTeamsWhereUserHasAction(user, teamAction);
        // Types without a create action contribute only the team-action teams. A team that
        // qualifies under both actions is added to the list twice.
        if (createAction != null) {
            teams.addAll(securityFactory.getAllTeamsWhereUserHasAction(user, createAction));
        }

        // check the user prefs for the team mapping preference
        UserPreferences preferences = new UserPreferences(user);
        // This reads the current user's default team mapping preference. Its value selects between
        // clearing the teams, intersecting them with the chosen teams, or leaving them unchanged.
        UserPreferences.DefaultTeamMappingType defaultTeamMappingType = preferences.getDefaultTeamMappingType();

        // The NONE preference empties the list, so the final mapping step returns an empty map.
        if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_NONE) {
            // if the user prefers no default teams, there are no default teams!
            teams.clear();
        }
        else if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            // if the user's default team mapping setting is specific teams, only get the intersection
            List<TeamSpace> defaultTeamMappings = preferences.getDefaultTeamMappings();
            // ListUtils.retainAll builds a new list of the elements of teams that also occur in
            // the preferred list, in the order of teams. Duplicates from the two team queries
            // carry through.
            teams = (List<TeamSpace>) ListUtils.retainAll(teams, defaultTeamMappings);
        }

        // Passing both actions lets a role qualify through either one. A null createAction is
        // skipped inside the mapping loop.
        return getTeamMappingsForUserActionAndTeams(user, teams, teamAction, createAction);
    }

    /**
     * Throws IllegalArgumentException for unmapped classes. Admins get true even when the type
     * defines no create action.
     */
    public boolean userCanCreate(Class<? extends UDSecured> securedClass) {
        Action createAction = getCreateActionForSecuredClass(securedClass);
        return hasAction(createAction);
    }

    public boolean userCanCreateFromTemplate(Class<? extends UDSecured> securedClass) {
        Action createFromTemplateAction = getCreateFromTemplateActionForSecuredClass(securedClass);
        return hasAction(createFromTemplateAction);
    }

    /**
     * Reports failure with HTTP-style status 403 through TranslatableException, rather than
     * returning a flag.
     */
    public void assertUserCanCreate(Class<? extends UDSecured> type) {
        if (!userCanCreate(type)) {
            throw new TranslatableException("User lacks privilege to create object.").setStatus(403); //$NON-NLS-1$
        }
    }

    /**
     * @throws TranslatableException if there is no such action
     */
    public boolean hasAction(String actionName, SecurityResourceType resourceType) {
        // A null resource type looks the action up by name across all types. Otherwise the name
        // must exist on that type.
        final ActionFactory securityFactory = SecurityConfiguration.getActionFactory();

        Action action = null;
        if (resourceType == null) {
            action = securityFactory.getActionByName(actionName);
        } else {
            action = securityFactory.getActionByNameAndResourceType(actionName, resourceType);
        }

        // The check for an unknown action runs before the admin shortcut, so even admins get this
        // exception for a name that does not exist.
        if (action == null) {
            throw new TranslatableException("No such action (%1) for resource type (%2)",
                    new Object[] {actionName, resourceType != null ? resourceType.getName() : null });
        }

        return hasAction(action);
    }

    /**
     * Admins get true before the null check, so a null action passes for them and fails for
     * everyone else.
     */
    public boolean hasAction(Action action) {
        boolean result = false;

        final ActionFactory securityFactory = SecurityConfiguration.getActionFactory();
        SecurityUser user = UserLookup.getUser();

        if (UserLookup.isAdmin(user)) {
            result = true;
        }
        else if (action != null) {
            // Loads every action the user holds on the action's resource type and tests membership
            // with contains, so the result depends on how Action implements equals.
            List<Action> actions = securityFactory.getAllActionsUserHasToResourceType(user, action.getResourceType());
            result = actions.contains(action);
        }

        return result;
    }

    /**
     * Resolves the name across all resource types through hasAction with a null type, so an
     * unknown name throws the "No such action" exception instead of the 403.
     */
    public void assertAction(String action) {
        if (!hasAction(action, null)) {
            throw new TranslatableException("User lacks privilege: %s", new Object[] { action }).setStatus(403);
        }
    }

    /**
     * action must be non-null here. A null action fails for non-admins and then throws
     * NullPointerException while the message is built from getName.
     */
    public void assertAction(Action action) {
        if (!hasAction(action)) {
            throw new TranslatableException("User lacks privilege: %s", new Object[] { action.getName() }).setStatus(403);
        }
    }

    /**
     * Admins receive the type's full action list, and other users receive only the actions they
     * hold on that type. An unknown id leaves resourceType null, and getActions then fails for
     * admins.
     */
    public List<Action> getActionsForResourceType(String resourceTypeId) {
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeById(
                resourceTypeId);

        List<Action> result = null;
        SecurityUser user = UserLookup.getUser();

        if (UserLookup.isAdmin(user)) {
            result = resourceType.getActions();
        }
        else {
            result = SecurityConfiguration.getActionFactory().getAllActionsUserHasToResourceType(user, resourceType);
        }

        return result;
    }

    public List<Action> getActionsForResourceType(Class<? extends UDSecured> securedClass) {
        return getActionsForResourceType(getResourceTypeIdForSecuredClass(securedClass));
    }

    /**
     * Add a team mapping with a resource role for the given secured object.
     * Mappings to the system team are ignored.
     */
    public void addTeamMapping(UDSecured secured, TeamSpace team,
            String resourceRoleName) {
        // The permission check comes first, so a user without "Manage Teams" on the object changes
        // nothing and gets the exception from assertAction.
        secured.assertAction(MANAGE_TEAMS);

        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());
        SecurityResourceRole resourceRole = null;

        // An empty or null role name leaves resourceRole null, and that null is passed on to the
        // team factory as is.
        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = SecurityConfiguration.getResourceRoleFactory().getResourceRoleByName(type, resourceRoleName);
        }

        // Mappings to the system team are skipped silently here, while removeTeamMapping throws
        // for the same team.
        if (!team.getId().equals(SYSTEM_TEAM_ID)) {
            TeamFactory factory = SecurityConfiguration.getTeamFactory();
            factory.addResourceRoleForResourceToTeam(resourceRole, secured.getSecurityResource(), team);
        }
    }

    /**
     * Removes a team mapping with a resource role for the given secured object.
     */
    public void removeTeamMapping(UDSecured secured, TeamSpace team,
            String resourceRoleName) {
        // As with adding, the "Manage Teams" check on the object runs before the role lookup or
        // any team change.
        secured.assertAction(MANAGE_TEAMS);

        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());
        SecurityResourceRole resourceRole = null;

        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = SecurityConfiguration.getResourceRoleFactory().getResourceRoleByName(type, resourceRoleName);
        }

        if (!team.getId().equals(SYSTEM_TEAM_ID)) {
            TeamFactory factory = SecurityConfiguration.getTeamFactory();
            factory.removeResourceFromTeam(team, resourceRole, secured.getSecurityResource());
        }
        else {
            // The system team is refused explicitly, so callers must handle this
            // TranslatableException.
            throw new TranslatableException("Cannot remove objects from the system team."); //$NON-NLS-1$
        }
    }

    /**
     * Collects users from every team on the object's security resource who hold any role that
     * includes the action. A user reached through several teams or roles appears once for each.
     */
    public List<SecurityUser> getUsersWithActionOnObject(UDSecured object, Action action) {
        List<SecurityUser> result = new ArrayList<SecurityUser>();

        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action);

        // Only teams attached to this object's security resource are searched, so users who hold
        // the role on other teams are not included.
        for (TeamSpace team : object.getSecurityResource().getTeamSpaces()) {
            for (Role role : roles) {
                result.addAll(team.getUsersInRole(role));
            }
        }

        return result;
    }

    /**
     * For each team, gathers the resource roles of the user's roles on that team whose role
     * actions match any of the given actions. Teams with no match are left out of the map.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getTeamMappingsForUserActionAndTeams(SecurityUser user, List<TeamSpace> teams, Action... actions) {
        // find the resource roles on the teams the user can assign to
        Map<TeamSpace, List<SecurityResourceRole>> result = new HashMap<TeamSpace, List<SecurityResourceRole>>();

        for (TeamSpace team : teams) {
            Set<SecurityResourceRole> creatableResourceRolesOnTeam = new HashSet<SecurityResourceRole>();
            // Only the roles this user holds on the team are examined, so roles that other team
            // members hold add nothing.
            for (Role role : team.getRolesForUser(user)) {
                for (RoleAction roleAction : role.getActions()) {
                    for (Action act : actions) {
                        // Null entries in actions are skipped, which is how a missing create
                        // action from getDefaultTeamsForUserAndType is tolerated.
                        if (act != null && roleAction.getAction().equals(act)) {
                            SecurityResourceRole resourceRole = roleAction.getResourceRole();
                            // A role action without a resource role still counts and adds a null
                            // entry to the set. Resource roles marked deleted are excluded.
                            if (resourceRole == null || !resourceRole.isDeleted()) {
                                creatableResourceRolesOnTeam.add(resourceRole);
                            }
                        }
                    }
                }
            }

            // The set is copied into a list per team, so duplicate resource roles reached through
            // several roles or actions appear once.
            if (creatableResourceRolesOnTeam.size() > 0) {
                result.put(team, new ArrayList<SecurityResourceRole>(creatableResourceRolesOnTeam));
            }
        }

        return result;
    }
}
