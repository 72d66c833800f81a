/*
 * Serves the admin pages that create, show, edit and save an authorization realm of the Internal
 * type, which holds only a name and a description. The new and edit actions set edit mode on the
 * request and forward to the view action. The view action loads any realm for the request and
 * forwards to the view-main page. Saving checks the form, then either returns to edit with the
 * errors or creates or updates the realm, commits the current unit of work and redirects to the
 * view.
 */
package com.torrotix.ubuild.web.admin.security.authorization.anthill;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AuthorizationRealmType;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.security.authorization.AuthorizationRealmConstants;
import com.torrotix.ubuild.web.admin.security.authorization.AuthorizationRealmTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnthillAuthorizationRealmTasks extends AuthorizationRealmTasks implements SecureTask, Trailable,
    AuthorizationRealmConstants {

    public static final String NAME_FIELD = "name";

    public static final String DESCRIPTION_FIELD = "description";


    /**
     * New and edit differ only in that edit loads the realm first; both end at the view action
     * with edit mode set.
     */
    @Override
    public DynamicResponse newAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthorizationRealm"));
    }


    @Override
    public DynamicResponse viewAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getAuthorizationRealm(request, false);
        return new ForwardResponse(jspUrl("view-main"));
    }


    @Override
    public DynamicResponse editAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getAuthorizationRealm(request, false);
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthorizationRealm"));
    }


    @Override
    public DynamicResponse saveAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // May be null when no realm was loaded for the request; that null is what decides below
        // whether a new realm is created.
        AuthorizationRealm realm = getAuthorizationRealm(request, false);
        FormErrors errors = new FormErrors();

        String name = Form.get(request, NAME_FIELD);
        String description = Form.get(request, DESCRIPTION_FIELD);

        // Only a null name is rejected; description is optional and is passed on as null when
        // absent.
        if (name == null) {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }

        DynamicResponse result = null;
        // On failure the errors go on the request under "errors" and control returns to the edit
        // action, so the form is shown again with its messages.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editAuthorizationRealm"));
        }
        else {
            String authModuleClassName = AuthorizationRealmType.Internal.getAuthModuleClassName();

            // With no loaded realm, the factory creates one bound to the Internal type's auth
            // module class; an existing realm is updated in place and its module class is not
            // touched here.
            if (realm == null) {
                realm = SecurityConfiguration.getAuthorizationRealmFactory()
                        .createAuthorizationRealm(name, authModuleClassName);
            }

            realm.setName(name);
            realm.setDescription(description);

            // Changes are committed before redirecting, so the view request that follows reads the
            // saved realm by the id passed as authorizationRealmId.
            UnitOfWork.getCurrent().commit();
            result = new RedirectResponse(methodUrl("viewAuthorizationRealm"))
                .addParam("authorizationRealmId", realm.getId());
        }

        return result;
    }
}
