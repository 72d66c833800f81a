/*
 * Declares shared string keys for the authorization realm tasks: an interface name, keys naming
 * servlet roles, request attribute keys holding one or many realms, and the parameter that names a
 * realm.
 */
package com.torrotix.ubuild.web.admin.security.authorization;

/**
 * Common constants for the authorization realm tasks.
 *
 */
public interface AuthorizationRealmConstants {
    String INTERFACE_NAME = "AuthorizationRealm";
    
    String TYPE_NAME = "type-name";
    String CREATE_SERVLET = "create-servlet";
    String VIEW_SERVLET = "view-servlet";
    String SAVE_SERVLET = "save-servlet";
    String EDIT_SERVLET = "edit-servlet";
    String CANCEL_SERVLET = "cancel-servlet";
    
    String KEY_REALM = "keyRealm";
    String KEY_REALMS = "keyRealms";
    String KEY_ACTIVE_REALMS = "keyActiveRealms";
    String KEY_INACTIVE_REALMS = "keyInactiveRealms";
    String PARAM_REALM = "realm";
}
