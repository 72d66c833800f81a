/*
 * Serves the admin pages for roles. It looks up the role named by the request's roleId and
 * forwards to the viewRoles page. It also supplies the breadcrumb trail and the URL used when a
 * conversation is lost. Both view methods render the same page; viewRole differs only in placing
 * the chosen role on the request first.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleTasks extends SystemSecurityAdminSecured implements SecureTask, Trailable {

    public RoleTasks() {
    }

    public Role getRole(HttpServletRequest request, boolean required) throws AttributeMissingException, DynamicResponseException {
        Role result = null;
        // Without a roleId parameter nothing is looked up and result stays null, so the outcome
        // then rests only on required.
        String roleId = Form.get(request, "roleId");
        if (roleId != null) {
            result = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            // Both the id and the role object go onto the request so the viewRoles page can show
            // the chosen role.
            request.setAttribute("roleId", result.getId());
            request.setAttribute("role", result);
        }
        if (result == null) {
            if (required) {
                throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "role"));
            }
        }
        return result;
    }

    public DynamicResponse viewRole(HttpServletRequest request,
            HttpServletResponse response) throws AttributeMissingException, DynamicResponseException {

        // Passing false lets the page render with no role selected when roleId is absent, instead
        // of throwing AttributeMissingException.
        getRole(request, false);

        return new ForwardResponse(jspUrl("viewRoles"));
    }

    public DynamicResponse viewRoles(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        return new ForwardResponse(jspUrl("viewRoles"));
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        // The trail is the system trail followed by one Roles crumb that leads back to viewRoles.
        trail.add(new BreadCrumb(TranslateMessage.translate("Roles"), methodUrl("viewRoles", false)));
        return trail;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewRoles");
    }
}
