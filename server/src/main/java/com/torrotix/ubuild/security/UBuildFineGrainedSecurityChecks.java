package com.torrotix.ubuild.security;

import com.torrotix.security.DefaultFineGrainedSecurityChecks;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * Users may act on their own account without manage authority. Any other target needs
 * SECURITY_ADMIN or USER_MANAGE, checked through assertUserManagePermission.
 */
public class UBuildFineGrainedSecurityChecks extends DefaultFineGrainedSecurityChecks {

    /**
     * Assert that the user has the permissions to view auth realm configurations.
     * User must have SECURITY_ADMIN, TEAM_USER_MANAGE or USER_MANAGE authority.
     */
    public void assertAuthRealmViewPermission() {
        // TEAM_USER_MANAGE is accepted here but not by assertUserManagePermission, so holding it
        // allows viewing realms but not managing users.
        Authority.getInstance().assertAtLeastOnePermission(UBuildAction.SECURITY_ADMIN, UBuildAction.TEAM_USER_MANAGE, UBuildAction.USER_MANAGE);
    }
    
    /**
     * Assert that the user has the necessary permission to manage the user.
     * User must have SECURITY_ADMIN or USER_MANAGE authority.
     */
    public void assertUserManagePermission() {
        Authority.getInstance().assertAtLeastOnePermission(UBuildAction.SECURITY_ADMIN, UBuildAction.USER_MANAGE);
    }
    
    public void assertUserManagePermissionOrIsUser(SecurityUser user) {
        UBuildUser currentUser = new SecurityHelper().getCurrentUser();
        SecurityUser currentSecUser = currentUser.getSecurityUser();
        // The current user is matched to the target by equals on their SecurityUser objects.
        if (!currentSecUser.equals(user)) {
            assertUserManagePermission();
        }
    }
}
