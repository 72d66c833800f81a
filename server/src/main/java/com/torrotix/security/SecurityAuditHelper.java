package com.torrotix.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.persistence.hibernate.AbstractEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for writing security-related audit entries.
 */
public class SecurityAuditHelper {

    //****************************************
    // Fields
    //****************************************

    public static final String SUCCESS = "Success";
    /**
     * The save methods pass status through unchanged. They never check it against these two
     * values, so any string reaches the factory.
     */
    public static final String FAILURE = "Failure";

    //****************************************
    // Methods
    //****************************************


    /**
     * Save an audit entry for a "Create" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was created
     * @param name  the name of the object that was created
     * @param id  the id of the object that was created
     */
    public static void saveCreateAuditEntry(String status, Class<?> clazz, String name, String id) {
        // Whatever getCurrentUser returns, including null, goes to the factory unchecked. It is
        // fetched before the description, so a lookup failure stops the call first.
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        // getSimpleName drops the package, so SecurityUser.class gives "SecurityUser". An
        // anonymous class gives an empty string.
        String type = clazz.getSimpleName();

        // The description is resolved inside the argument list, before createAuditEntry runs. An
        // unsupported clazz therefore throws RuntimeException and no entry is written at all, not
        // even one with FAILURE status.
        getAuditFactory().createAuditEntry(user, getCreateString(), getCreateDescription(clazz), type, name, id, status);
    }

    /**
     * Save an audit entry for a "Delete" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was deleted
     * @param nameOrIdParam  param holding the object that was deleted
     */
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> nameOrIdParam) {
        // Name and id come from the same resolved object, so both always refer to one entity.
        saveDeleteAuditEntry(status, clazz, getNameFromParam(nameOrIdParam), getIdFromParam(nameOrIdParam));
    }

    /**
     * Save an audit entry for a "Delete" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was deleted
     * @param name  the name of the object that was deleted
     * @param id  the id of the object that was deleted
     */
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, String name, String id) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();

        getAuditFactory().createAuditEntry(user, getDeleteString(), getDeleteDescription(clazz), type, name, id, status);
    }

    /**
     * Save an audit entry for an "Update" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was changed
     * @param name  the name of the object that was changed
     * @param id  the id of the object that was changed
     */
    public static void saveUpdateAuditEntry(String status, Class<?> clazz, String name, String id) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();

        // Updates use the WRITE action. Their allowed types differ from create and delete.
        getAuditFactory().createAuditEntry(user, getWriteString(), getWriteDescription(clazz), type, name, id, status);
    }

    /**
     * Save an audit entry for a "Reset" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was changed
     * @param name  the name of the object that was changed
     * @param id  the id of the object that was changed
     */
    public static void saveResetAuditEntry(String status, Class<?> clazz, String name, String id) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();

        // Resets use the RESET action, and the description step accepts only SecurityUser.
        getAuditFactory().createAuditEntry(user, getResetString(), getResetDescription(clazz), type, name, id, status);
    }

    /**
     * Save an audit entry for an "Unlock" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was unlocked
     * @param name  the name of the object that was unlocked
     * @param id  the id of the object that was unlocked
     */
    public static void saveUnlockAuditEntry(String status, Class<?> clazz, String name, String id) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();

        // Unlocks use the UNLOCK action, and only SecurityUser passes the description step.
        getAuditFactory().createAuditEntry(user, getUnlockString(), getUnlockDescription(clazz), type, name, id, status);
    }

    /**
     * Save an audit entry for an "Add user to Group" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param userNameOrIdParam  param holding the user being added
     * @param groupNameOrIdParam  param holding the group that the user is being added to
     */
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> userNameOrIdParam, AbstractParam<? extends Named> groupNameOrIdParam) {
        // Only the group's name is recorded; its id is not stored. The user's name and id become
        // the entry's object name and id.
        saveAddUserToGroupAuditEntry(status, clazz, getNameFromParam(userNameOrIdParam), getIdFromParam(userNameOrIdParam), getNameFromParam(groupNameOrIdParam));
    }

    /**
     * Save an audit entry for an "Add user to Group" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the user being added
     * @param id  the ID of the user being added
     * @param groupName  the name of the group that the user is being added to
     */
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz, String name, String id, String groupName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.getInstance().getValue("Added SecurityUser to Group: %s", groupName);

        // Membership additions are recorded with the CREATE action. The matching removal uses
        // DELETE.
        getAuditFactory().createAuditEntry(user, getCreateString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for an "Remove user from Group" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param userNameOrIdParam  param holding the user being removed
     * @param groupNameOrIdParam  param holding the group that the user is being removed from
     */
    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> userNameOrIdParam, AbstractParam<? extends Named> groupNameOrIdParam) {
        // As with adding, only the group name goes into the description. The user is the entry's
        // object.
        saveRemoveUserFromGroupAuditEntry(status, clazz, getNameFromParam(userNameOrIdParam), getIdFromParam(userNameOrIdParam), getNameFromParam(groupNameOrIdParam));
    }

    /**
     * Save an audit entry for a "Remove user from Group" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the user being removed
     * @param id  the ID of the user being removed
     * @param groupName  the name of the group that the user is being removed from
     */
    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz, String name, String id, String groupName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.getInstance().getValue("Removed SecurityUser from Group: %s", groupName);

        getAuditFactory().createAuditEntry(user, getDeleteString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for an "Add user to TeamSpace" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the user being added
     * @param id  the ID of the user being added
     * @param roleName  the name of the Role the user is added to
     * @param teamSpaceName  the name of the TeamSpace that the user is added to
     */
    public static void saveAddUserToTeamAuditEntry(String status, Class<?> clazz, String name, String id, String roleName, String teamSpaceName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        // The role and team names appear only in the description. The user's name and id are the
        // entry's object.
        String description = TranslateUtil.getInstance().getValue("Added SecurityUser to Role: %s on TeamSpace: %s", roleName, teamSpaceName);

        getAuditFactory().createAuditEntry(user, getCreateString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for an "Add group to TeamSpace" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the Group being added
     * @param id  the ID of the Group being added
     * @param roleName  the name of the Role the Group is added to
     * @param teamSpaceName  the name of the TeamSpace that the Group is added to
     */
    public static void saveAddGroupToTeamAuditEntry(String status, Class<?> clazz, String name, String id, String roleName, String teamSpaceName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.getInstance().getValue("Added Group to Role: %s on TeamSpace: %s", roleName, teamSpaceName);

        getAuditFactory().createAuditEntry(user, getCreateString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for an "Remove user from TeamSpace" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the User being removed
     * @param id  the ID of the User being removed
     * @param roleName  the name of the Role the user is removed from
     * @param teamSpaceName  the name of the TeamSpace that the user is removed from
     */
    public static void saveRemoveUserFromTeamAuditEntry(String status, Class<?> clazz, String name, String id, String roleName, String teamSpaceName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.i18n("Removed SecurityUser from Role: %s on TeamSpace: %s", roleName, teamSpaceName);

        getAuditFactory().createAuditEntry(user, getDeleteString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for an "Remove Group from TeamSpace" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of the object
     * @param name  the name of the Group being removed
     * @param id  the ID of the Group being removed
     * @param roleName  the name of the Role the Group is removed from
     * @param teamSpaceName  the name of the TeamSpace that the Group is removed from
     */
    public static void saveRemoveGroupFromTeamAuditEntry(String status, Class<?> clazz, String name, String id, String roleName, String teamSpaceName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.i18n("Removed Group from Role: %s on TeamSpace: %s", roleName, teamSpaceName);

        getAuditFactory().createAuditEntry(user, getDeleteString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for a "grant permission" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object for which permission was granted
     * @param permissionName  the name of the permission
     * @param permissionId  the permission's ID
     * @param roleName  the name of the Role to which the permission was granted
     * @param resourceTypeName  name of the associated ResourceType
     * @param resourceRoleName  name of the associated ResourceRole
     */
    public static void savePermissionGrantedAuditEntry(String status, Class<?> clazz, String permissionName, String permissionId, String roleName,
                                                         String resourceTypeName, String resourceRoleName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        // The stored name joins resource type and permission. For example, "Agent" and "Execute"
        // give "Agent: Execute". A null part is rendered as the text "null" rather than failing.
        String name = resourceTypeName + ": " + permissionName;
        String description = createDescription(resourceTypeName, roleName, resourceRoleName, true);

        // Permission entries use the permission's id as the object id. A grant is recorded as
        // CREATE and a revoke as DELETE.
        getAuditFactory().createAuditEntry(user, getCreateString(), description, type, name, permissionId, status);
    }

    /**
     * Save an audit entry for a "revoke permission" action.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object for which permission was revoked
     * @param permissionName  the name of the permission
     * @param permissionId  the permission's ID
     * @param roleName  the name of the Role from which the permission was revoked
     * @param resourceTypeName  name of the associated ResourceType
     * @param resourceRoleName  name of the associated ResourceRole
     */
    public static void savePermissionRevokedAuditEntry(String status, Class<?> clazz, String permissionName, String permissionId, String roleName,
                                                         String resourceTypeName, String resourceRoleName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String name = resourceTypeName + ": " + permissionName;
        // Passing false selects "Revoked From". Otherwise the description is built exactly as for
        // a grant.
        String description = createDescription(resourceTypeName, roleName, resourceRoleName, false);

        getAuditFactory().createAuditEntry(user, getDeleteString(), description, type, name, permissionId, status);
    }

    /**
     * Save an audit entry for when a SecurityObject is added as a SecurityResource.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object for that was added as a SecurityResource
     * @param name  the name of the object
     * @param id  the object's ID
     * @param teamName  name of the TeamSpace the object was added to
     * @param role  the ResourceRole on the SecurityResource that the object was added as
     * @param resource  the SecurityResource of the object
     */
    public static void saveObjectAddedAsAuditEntry(String status, Class<?> clazz, String name, String id,
                                                   String teamName, SecurityResourceRole role, SecurityResource resource) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        // resource must be non-null, because its type is read for the description. A null role is
        // accepted and shown as the standard role.
        String description = getMapResourceToTeamDescription(role, resource.getResourceType(), teamName);

        getAuditFactory().createAuditEntry(user, getCreateString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for when a SecurityObject is removed as a SecurityResource.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was removed as a SecurityResource
     * @param name  the name of the object that was removed
     * @param id  the ID of the object that was removed
     * @param teamName  name of the TeamSpace the object was removed from
     * @param role  the ResourceRole on the SecurityResource that the object was removed as
     * @param resource  the SecurityResource of the object
     */
    public static void saveObjectRemovedAsAuditEntry(String status, Class<?> clazz, String name, String id,
            String teamName, SecurityResourceRole role, SecurityResource resource) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String type = clazz.getSimpleName();
            // The removal description is built like the add description, with "Removed ... from"
            // wording and the same "Standard" fallback for a null role.
            String description = getUnmapResourceToTeamDescription(role, resource.getResourceType(), teamName);

            getAuditFactory().createAuditEntry(user, getDeleteString(), description, type, name, id, status);
    }

    /**
     * Save an audit entry for when an output log is viewed.
     * @param status - "Success", "Failure". The status of this action--did it complete successfully?
     * @param clazz type of object that was viewed
     */
    public static void saveViewOutputLogAuditEntry(String status, Class<?> clazz) {
        // This method records the current user as the entry's object name and id, so the entry
        // names who viewed the log and gives only the log's type. A null user throws
        // NullPointerException at getName.
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String type = clazz.getSimpleName();
        String description = TranslateUtil.getInstance().getValue("View Output Log");

        getAuditFactory().createAuditEntry(user, getReadString(), description, type, user.getName(), user.getId(), status);
    }

    //****************************************
    // Helper methods
    //****************************************

    /**
     * @param param
     * @return the name of the object contained in the object param
     */
    private static String getNameFromParam(AbstractParam<? extends Named> param) {
        // A param whose value is null throws NullPointerException here, so the param overloads
        // need an already resolved object.
        return param.getValue().getName();
    }

    /**
     * @param param
     * @return the ID of the object contained in the object param
     */
    private static String getIdFromParam(AbstractParam<?> param) {
        // The param's value must be an AbstractEntity with a non-null id. Otherwise this throws
        // ClassCastException or NullPointerException before any entry is written. The id is
        // recorded as its toString form.
        return ((AbstractEntity) param.getValue()).getId().toString();
    }

    /**
     * Get a description of the action for this audit entry.  The passed objectType argument is used to
     * determine which description is appropriate.
     * @param objectType  type of the object on which this action was preformed
     * @return a description of this action for the given objectType
     */
    private static String getCreateDescription(Class<?> objectType) {
        // Matching uses Class.equals, which requires the exact class, so a subclass of a listed
        // type is rejected. A new auditable type must be added here and to the delete and write
        // lists, or its save call throws.
        String desc = null;
        if (objectType.equals(SecurityUser.class)) {
            desc = TranslateUtil.getInstance().getValue("Create SecurityUser");
        }
        else if (objectType.equals(Group.class)) {
            desc = TranslateUtil.getInstance().getValue("Create Group");
        }
        else if (objectType.equals(TeamSpace.class)) {
            desc = TranslateUtil.getInstance().getValue("Create TeamSpace");
        }
        else if (objectType.equals(Role.class)) {
            desc = TranslateUtil.getInstance().getValue("Create Role");
        }
        else if (objectType.equals(SecurityResourceRole.class)) {
            desc = TranslateUtil.getInstance().getValue("Create SecurityResourceRole");
        }
        else if (objectType.equals(AuthToken.class)) {
            desc = TranslateUtil.getInstance().getValue("Create AuthToken");
        }
        else if (objectType.equals(AuthenticationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Create AuthenticationRealm");
        }
        else if (objectType.equals(AuthorizationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Create AuthorizationRealm");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return desc;
    }

    /**
     * Get a description of the action for this audit entry.  The passed objectType argument is used to
     * determine which description is appropriate.
     * @param objectType  type of the object on which this action was preformed
     * @return a description of this action for the given objectType
     */
    private static String getDeleteDescription(Class<?> objectType) {
        String desc = null;
        if (objectType.equals(SecurityUser.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete SecurityUser");
        }
        else if (objectType.equals(Group.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete Group");
        }
        else if (objectType.equals(TeamSpace.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete TeamSpace");
        }
        else if (objectType.equals(Role.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete Role");
        }
        else if (objectType.equals(SecurityResourceRole.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete SecurityResourceRole");
        }
        else if (objectType.equals(AuthToken.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete AuthToken");
        }
        else if (objectType.equals(AuthenticationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete AuthenticationRealm");
        }
        else if (objectType.equals(AuthorizationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Delete AuthorizationRealm");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return desc;
    }

    /**
     * Get a description of the action for this audit entry.  The passed objectType argument is used to
     * determine which description is appropriate.
     * @param objectType  type of the object on which this action was preformed
     * @return a description of this action for the given objectType
     */
    private static String getWriteDescription(Class<?> objectType) {
        // AuthToken is absent from this list although create and delete accept it. An update entry
        // for AuthToken therefore throws RuntimeException.
        String desc = null;
        if (objectType.equals(SecurityUser.class)) {
            desc = TranslateUtil.getInstance().getValue("Write SecurityUser");
        }
        else if (objectType.equals(Group.class)) {
            desc = TranslateUtil.getInstance().getValue("Write Group");
        }
        else if (objectType.equals(TeamSpace.class)) {
            desc = TranslateUtil.getInstance().getValue("Write TeamSpace");
        }
        else if (objectType.equals(Role.class)) {
            desc = TranslateUtil.getInstance().getValue("Write Role");
        }
        else if (objectType.equals(SecurityResourceRole.class)) {
            desc = TranslateUtil.getInstance().getValue("Write SecurityResourceRole");
        }
        else if (objectType.equals(AuthenticationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Write AuthenticationRealm");
        }
        else if (objectType.equals(AuthorizationRealm.class)) {
            desc = TranslateUtil.getInstance().getValue("Write AuthorizationRealm");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return desc;
    }

    /**
     * Get a description of the action for this audit entry.  The passed objectType argument is used to
     * determine which description is appropriate.
     * @param objectType  type of the object on which this action was preformed
     * @return a description of this action for the given objectType
     */
    private static String getResetDescription(Class<?> objectType) {
        // Only SecurityUser can be reset; any other type throws RuntimeException before an entry
        // is written.
        String desc = null;
        if (objectType.equals(SecurityUser.class)) {
            desc = TranslateUtil.getInstance().getValue("Reset SecurityUser Password");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return desc;
    }

    /**
     * Get a description of the action for this audit entry.  The passed objectType argument is used to
     * determine which description is appropriate.
     * @param objectType  type of the object on which this action was preformed
     * @return a description of this action for the given objectType
     */
    private static String getUnlockDescription(Class<?> objectType) {
        // Only SecurityUser can be unlocked; any other type throws RuntimeException before an
        // entry is written.
        String desc = null;
        if (objectType.equals(SecurityUser.class)) {
            desc = TranslateUtil.getInstance().getValue("Unlock SecurityUser");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return desc;
    }

    /** @return the translated string "CREATE" */
    private static String getCreateString() {
        // The action labels are translated on every call, so the stored action is the translated
        // text rather than the literal key.
        return TranslateUtil.getInstance().getValue("CREATE");
    }

    /** @return the translated string "DELETE" */
    private static String getDeleteString() {
        return TranslateUtil.getInstance().getValue("DELETE");
    }

    /** @return the translated string "WRITE" */
    private static String getWriteString() {
        return TranslateUtil.getInstance().getValue("WRITE");
    }

    /** @return the translated string "UNLOCK" */
    private static String getUnlockString() {
        return TranslateUtil.getInstance().getValue("UNLOCK");
    }

    /** @return the translated string "RESET" */
    private static String getResetString() {
        return TranslateUtil.getInstance().getValue("RESET");
    }

    /** @return the translated string "READ" */
    private static String getReadString() {
        return TranslateUtil.getInstance().getValue("READ");
    }

    /**
     * @param type
     * @return a translated version of @param type
     */
    private static String getTranslatedResourceType(SecurityResourceType type) {
        // The resource type's own name serves as the translation key. A null type throws
        // NullPointerException.
        return TranslateUtil.getInstance().getValue(type.getName());
    }

    /**
     * @param role
     * @param resourceType
     * @return a description of the action of mapping @param resourceType as @param role
     */
    private static String getMapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType resourceType, String teamSpaceName) {
        String desc = null;
        String resourceTypeName = getTranslatedResourceType(resourceType);

        // A null role stands for the standard role and is written out as "Standard". No role name
        // is read in this case.
        if (role == null) {
            desc = TranslateUtil.getInstance().getValue("Added %s to TeamSpace: %s as SecurityResourceRole: Standard", resourceTypeName, teamSpaceName);
        }
        else {
            desc = TranslateUtil.getInstance().getValue("Added %s to TeamSpace: %s as SecurityResourceRole: %s", resourceTypeName, teamSpaceName, role.getName());
        }
        return desc;
    }

    /**
     * @param role
     * @param resourceType
     * @return a description of the action of removing @param resourceType as @param role
     */
    private static String getUnmapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType resourceType, String teamSpaceName) {
        String desc = null;
        // The resource type is translated before being inserted, so the description carries the
        // translated type name.
        String resourceTypeName = getTranslatedResourceType(resourceType);

        if (role == null) {
            desc = TranslateUtil.getInstance().getValue("Removed %s from TeamSpace: %s as SecurityResourceRole: Standard", resourceTypeName, teamSpaceName);
        }
        else {
            desc = TranslateUtil.getInstance().getValue("Removed %s from TeamSpace: %s as SecurityResourceRole: %s", resourceTypeName, teamSpaceName, role.getName());
        }

        return desc;
    }

    /** @return the audit factory */
    private static SecurityAuditFactory getAuditFactory() {
        // The factory is fetched from the configuration on every call rather than held in a field.
        // A replaced factory therefore takes effect on the next entry.
        return SecurityConfiguration.getInstance().getAuditFactory();
    }


    /**
     * Build the description of a permission grant or revoke. System-wide resource types get no type part.
     */
    private static String createDescription(String resourceTypeName, String roleName, String resRole, boolean isGranted) {
        // Only the surrounding template goes through TranslateUtil. This action phrase is inserted
        // into it as a literal, untranslated.
        String actionType;
        if (isGranted) {
            actionType = "Granted to";
        }
        else {
            actionType = "Revoked From";
        }
        String desc;
        // Only these three names skip the "on Type" part, and they must match exactly and
        // case-sensitively. They are compared against the untranslated name passed in, so a
        // translated or differently spelled name falls into the first branch instead. A null
        // resourceTypeName throws NullPointerException here.
        if (!(resourceTypeName.equals("Web UI")
                || resourceTypeName.equals("System Settings")
                || resourceTypeName.equals("Server Configuration"))) {
            if (StringUtils.isEmpty(resRole)) {
                // The "on Type" slot is filled with the resource role, not the resource type. A
                // null or empty resRole is written as "Standard". For example, a grant to role
                // "Admin" with no resRole fills the template as "Permission Granted to Role: Admin
                // on Type: Standard".
                desc = TranslateUtil.getInstance().getValue("Permission %s Role: %s on Type: %s", actionType, roleName, "Standard");
            }
            else {
                desc = TranslateUtil.getInstance().getValue("Permission %s Role: %s on Type: %s", actionType, roleName, resRole);
            }
        }
        else {
            // System-wide types mention neither the resource type nor a resource role, so resRole
            // is ignored on this branch.
            desc = TranslateUtil.getInstance().getValue("Permission %s Role: %s", actionType, roleName);
        }
        return desc;
    }
}
