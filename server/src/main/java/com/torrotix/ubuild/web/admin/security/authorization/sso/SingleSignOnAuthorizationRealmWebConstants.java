/*
 * Holds the string keys for the single-sign-on realm admin pages: form field names for name and
 * description, plus names for role-mapping values.
 */
package com.torrotix.ubuild.web.admin.security.authorization.sso;

public interface SingleSignOnAuthorizationRealmWebConstants {

    public static final String NAME_FIELD = "name";

    public static final String DESCRIPTION_FIELD = "description";

    public static final String PARAM_ROLE_NAME = "roleName";

    public static final String KEY_ROLE_MAPPING = "keyRoleMapping";

    public static final String PARAM_SSO_ROLE_NAME = "ssoRoleName";

    public static final String PARAM_ANTHILL_GROUP = "anthillGroup";
}
