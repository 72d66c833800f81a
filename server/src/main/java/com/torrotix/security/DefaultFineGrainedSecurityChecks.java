package com.torrotix.security;

/**
 * Checks the user factories make before changing users. This default asks for the security
 * admin action; an application may install a subclass with its own rules.
 */
public class DefaultFineGrainedSecurityChecks {

    /**
     * Asserts the current user may create, change or deactivate users.
     */
    public void assertUserManagePermission() {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
    }

    /**
     * Asserts the current user may manage users or is the given user.
     */
    public void assertUserManagePermissionOrIsUser(SecurityUser user) {
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);
    }
}
