/*
 * Base class for notification admin tasks; its permission check simply delegates to the system
 * admin check.
 */
package com.torrotix.ubuild.web.admin.notification;

import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.util.SecureTask;

/**
 * Convenience base
 *
 */
public abstract class NotificationAdminSecured extends SystemAdminSecured
        implements SecureTask {

    /**
     * @see com.torrotix.ubuild.web.admin.SystemAdminSecured#assertPermission()
     */
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        super.assertPermission();
    }
}
