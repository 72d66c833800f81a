/*
 * Wraps one servlet request so that a page can ask for the session user and for the ids that
 * ProjectFactory.restoreAllIds returns. NewDashboardTasks.viewPluginContent stores an instance in
 * the request as "dashboardHelper" before forwarding to a plugin's widget page.
 */
package com.torrotix.ubuild.web.dashboard;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.web.admin.security.LoginTasks;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DashboardDataBinding {
    /**
     * The request this binding reads from; it is fixed at construction.
     */
    final HttpServletRequest request;
    
    public DashboardDataBinding(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Retrieves the session user from the request.
     * @return the user
     */
    public UBuildUser getUser() {
        return LoginTasks.getSessionUser(request);
    }

    /**
     * Retrieves the project ids.
     * @return the list of project ids
     */
    public List<Long> getProjectIds() {
        try {
            return ProjectFactory.getInstance().restoreAllIds();
        }
        catch (PersistenceException e) {
            // The checked persistence failure is rethrown unchecked so that this getter declares
            // no checked exception to its callers.
            throw new PersistenceRuntimeException(e);
        }
    }

}
