/*
 * Base for security admin tasks: its permission check first requires whatever the system admin
 * base requires, then also requires the SECURITY_ADMIN action.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.util.SecureTask;

public abstract class SystemSecurityAdminSecured
        extends SystemAdminSecured
        implements SecureTask {

    public SystemSecurityAdminSecured() { }

    @Override
    public void assertPermission() {
        super.assertPermission();
        
        SystemFunction.assertPermission(UBuildAction.SECURITY_ADMIN);
    }
}
