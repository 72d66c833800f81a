/*
 * Shared string names for the authentication realm admin screens: realm interface names, the
 * realm-type form parameter, servlet and JSP roles, and request attribute keys.
 * AuthenticationRealmTasks implements this interface so that it can use these names unqualified.
 */
package com.torrotix.ubuild.web.admin.security.authentication;

public interface AuthenticationRealmConstants {

    public static final String INTERFACE_NAME           = "AuthenticationRealm";
    public static final String SECONDARY_INTERFACE_NAME = "SecondaryAuthenticationRealm";
    /**
     * Form parameter read before AuthenticationRealmType.valueOf, so its value must exactly match
     * an enum constant name.
     */
    public static final String TYPE_NAME                = "type-name";

    public static final String CREATE_SERVLET           = "create-servlet";
    public static final String VIEW_SERVLET             = "view-servlet";
    public static final String SAVE_SERVLET             = "save-servlet";
    public static final String EDIT_SERVLET             = "edit-servlet";
    public static final String CANCEL_SERVLET           = "cancel-servlet";
    public static final String SECONDARY_LOGIN_JSP      = "login-jsp";

    public static final String KEY_REALM                = "keyRealm";
    public static final String KEY_REALMS               = "keyRealms";
    public static final String PARAM_REALM              = "realm";

    /**
     * viewList stores the factory's enabled and disabled realms under these keys.
     */
    public static final String KEY_ACTIVE_REALMS   = "keyActiveRealms";
    public static final String KEY_INACTIVE_REALMS   = "keyInactiveRealms";

}
