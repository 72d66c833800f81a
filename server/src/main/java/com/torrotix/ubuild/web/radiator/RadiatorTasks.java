/*
 * Serves the radiator page. It stores the current user's name as the "user" request attribute and
 * forwards to the "radiator" JSP. When a conversation cannot be found, the fallback URL leads back
 * to this same viewRadiator method, so the user lands on a freshly built radiator.
 */
package com.torrotix.ubuild.web.radiator;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RadiatorTasks extends BaseTasks {

    /**
     * View the radiator for the current user.
     * @throws PersistenceException
     */
    public DynamicResponse viewRadiator(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {

        UBuildUser user = UBuildUserFactory.getCurrent();
        request.setAttribute("user", user.getName());
        return new ForwardResponse(jspUrl("radiator"));
    }

    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewRadiator");
    }
}
