package com.torrotix.ubuild.web.admin;

import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.web.util.SecureTask;

/**
 * Base class for secured user and group tasks.  Provides common tasks for view/edit
 * secured objects.
 */
public abstract class AdminSecured extends SecurityObjectTasks implements SecureTask {

    /**
     * Constructor.
     */
    public AdminSecured() {
        // Adds nothing to the parent. Subclasses run with no permission check because
        // assertPermission below is empty.
        super();
    }

    /**
     * No additional permission is required.
     * @see com.torrotix.ubuild.web.util.SecureTask#assertPermission()
     */
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
    }
}
