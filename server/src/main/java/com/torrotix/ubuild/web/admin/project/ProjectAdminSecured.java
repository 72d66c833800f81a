/*
 * Base class for project administration tasks. The permission check defers entirely to the
 * admin-level check, and no per-request secured object is supplied. A lost conversation sends the
 * user to the project list URL.
 */
package com.torrotix.ubuild.web.admin.project;

import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.web.admin.AdminSecured;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;

public abstract class ProjectAdminSecured extends AdminSecured implements SecureTask {
    public void assertPermission() throws AuthorizationRuntimeException {
        super.assertPermission();
    }

    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }

    public String getConversationNotFoundUrl() {
        ProjectTasks tasks = new ProjectTasks();
        // The fallback URL is built from a fresh ProjectTasks pointing at its viewList method.
        return tasks.methodUrl("viewList");
    }
}
