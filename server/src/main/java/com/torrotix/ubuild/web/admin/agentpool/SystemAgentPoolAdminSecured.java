/*
 * Adds a system-tab permission check after the inherited system admin check, so agent pool tasks
 * require both permissions.
 */
package com.torrotix.ubuild.web.admin.agentpool;

import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.util.SecureTask;

/**
 * Base class for system admin secured web architecture classes.
 */
public abstract class SystemAgentPoolAdminSecured
extends 
    SystemAdminSecured 
implements
    SecureTask {

    @Override
    public void assertPermission() {
        super.assertPermission();
        
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
}
