/*
 * Base class for schedule admin tasks that adds nothing to SystemAdminSecured.
 */
package com.torrotix.ubuild.web.admin.schedules;

import com.torrotix.ubuild.web.admin.SystemAdminSecured;

public abstract class SystemScheduleAdminSecured extends SystemAdminSecured {
    
            
}
