/*
 * Handles admin web actions for an authentication realm whose login module is the Internal type's
 * class. The new and edit actions set edit mode and forward to the view action. The view action
 * loads the realm and lists every authorization realm for the "view-main" page. Saving checks the
 * name and authorization realm, creates the realm when none is found, applies the fields and
 * commits the current unit of work. It then redirects to the view action with the realm id, or
 * forwards to the edit action with the errors on the request.
 */
package com.torrotix.ubuild.web.admin.security.authentication.anthill;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AuthenticationRealmType;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.security.authentication.AuthenticationRealmConstants;
import com.torrotix.ubuild.web.admin.security.authentication.AuthenticationRealmTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnthillAuthenticationRealmTasks extends AuthenticationRealmTasks
        implements SecureTask, AuthenticationRealmConstants {
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String AUTHORIZATION_REALM_FIELD = "authorizationRealm";

    /**
     * Forwards rather than redirects, so the edit mode set on this request is still present when
     * the view action runs.
     */
    @Override
    public DynamicResponse newAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthenticationRealm"));
    }

    @Override
    public DynamicResponse viewAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getAuthenticationRealm(request, false);
        // The page is given every authorization realm, so the admin can pick the one this realm
        // uses.
        request.setAttribute("authorizationRealmList",
                SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());
        return new ForwardResponse(jspUrl("view-main"));
    }

    @Override
    public DynamicResponse editAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getAuthenticationRealm(request, false);
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthenticationRealm"));
    }

    @Override
    public DynamicResponse saveAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse result;

        // A null result means there is no existing realm, and a new one is created further down
        // once the form is valid.
        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        FormErrors errors = new FormErrors();

        String name = Form.get(request, NAME_FIELD);
        String description = Form.get(request, DESCRIPTION_FIELD);

        AuthorizationRealm authorizationRealm = null;
        String authRealmId = Form.get(request, AUTHORIZATION_REALM_FIELD);

        // Only null is rejected, so whether blank input counts as missing depends on what Form.get
        // returns for it.
        if (name == null) {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }
        if (authRealmId == null) {
            errors.addFieldError(AUTHORIZATION_REALM_FIELD, TranslateMessage.translate("AuthorizationRealmRequiredError"));
        }
        else {
            authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                    .getAuthorizationRealmById(authRealmId);
        }

        if (errors.isEmpty()) {
            // Realms created here use the login module class of the Internal realm type.
            String loginModuleClassName = AuthenticationRealmType.Internal.getLoginModuleClassName();

            // The factory already receives the name and authorization realm, but the setters below
            // still run, so an existing realm is updated the same way a new one is filled in.
            if (realm == null) {
                realm = SecurityConfiguration.getAuthenticationRealmFactory()
                        .createAuthenticationRealm(name, loginModuleClassName, authorizationRealm);
            }

            realm.setName(name);
            realm.setDescription(description);
            realm.setAuthorizationRealm(authorizationRealm);

            // Nothing is persisted until the current unit of work commits, which happens before
            // the redirect is built.
            UnitOfWork.getCurrent().commit();

            // Redirects with the realm id, new or existing, so the view action can load it and a
            // page reload does not resubmit the form.
            result = new RedirectResponse(methodUrl("viewAuthenticationRealm"))
                    .addParam("authenticationRealmId", realm.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // A forward keeps the "errors" attribute, which lives only on this request, visible to
            // the edit view.
            result = new ForwardResponse(methodUrl("editAuthenticationRealm"));
        }

        return result;
    }
}
