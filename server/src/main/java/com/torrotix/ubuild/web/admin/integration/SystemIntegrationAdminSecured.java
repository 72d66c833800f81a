/*
 * Base type for system integration admin pages; its assertPermission just runs the
 * SystemAdminSecured check unchanged.
 */
package com.torrotix.ubuild.web.admin.integration;

import com.torrotix.ubuild.web.admin.SystemAdminSecured;

public abstract class SystemIntegrationAdminSecured extends SystemAdminSecured {
  
    @Override
    public void assertPermission() {
        super.assertPermission();
    }
}
