package com.torrotix.ubuild.web.admin;

import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;

/**
 * Base class for secured action tasks.  Provides common tasks for view/edit
 *   also provides method to check permissions for actions within the web layer.
 */
public abstract class SystemAdminSecured extends SecurityObjectTasks {

    /**
     * Constructor.
     */
    public SystemAdminSecured() {
        // Subclasses are gated by the system-tab permission unless they override assertPermission,
        // as some agent tasks do with agent-view.
        super();
    }

    /**
    * @see com.torrotix.ubuild.web.util.SecureTask#assertPermission()
    */
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        // This throws AuthorizationRuntimeException when the current user lacks the system-tab
        // action.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
}
