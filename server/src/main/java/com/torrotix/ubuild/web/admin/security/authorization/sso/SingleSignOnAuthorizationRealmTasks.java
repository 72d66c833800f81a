/*
 * Serves the admin pages for a single-sign-on authorization realm, whose settings are a name, a
 * description, a groups header name and a group mapper id. The view action loads any realm for the
 * request and puts the result of getAllGroupMappers on the request as groupMapperList; new and
 * edit set edit mode and forward to it. Saving checks the required fields, then either returns to
 * edit with the errors or creates or updates the realm, stores the two group settings as
 * properties, commits and redirects to the view. NAME_FIELD and DESCRIPTION_FIELD come from the
 * constants interface it implements.
 */
package com.torrotix.ubuild.web.admin.security.authorization.sso;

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

public class SingleSignOnAuthorizationRealmTasks extends AuthorizationRealmTasks implements SecureTask, Trailable,
    AuthorizationRealmConstants, SingleSignOnAuthorizationRealmWebConstants {

    /**
     * Form field names read on save; they differ from the property keys written to the realm,
     * which are groups-header and group-mapper.
     */
    public static final String GROUP_HEADER_FIELD = "groupHeaderName";

    public static final String GROUP_MAPPER_FIELD = "groupMapper";


    @Override
    public DynamicResponse newAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // New and edit differ only in that edit loads the realm first; both end at the view action
        // with edit mode set.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthorizationRealm"));
    }


    @Override
    public DynamicResponse viewAuthorizationRealm(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getAuthorizationRealm(request, false);
        request.setAttribute("groupMapperList", SecurityConfiguration.getGroupMapperFactory()
                .getAllGroupMappers());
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
        AuthorizationRealm realm = getAuthorizationRealm(request, false);
        FormErrors errors = new FormErrors();

        String name = Form.get(request, NAME_FIELD);
        String description = Form.get(request, DESCRIPTION_FIELD);
        String groupsHeaderName = Form.get(request, GROUP_HEADER_FIELD);
        String groupMapperId = Form.get(request, GROUP_MAPPER_FIELD);

        // Each required field is checked on its own, so every missing one gets its own error in a
        // single pass; description is optional.
        if (name == null) {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }
        if (groupsHeaderName == null) {
            errors.addFieldError(GROUP_HEADER_FIELD, TranslateMessage.translate("SSOGroupHeaderError"));
        }
        if (groupMapperId == null) {
            errors.addFieldError(GROUP_MAPPER_FIELD, TranslateMessage.translate("GroupMapperRequiredError"));
        }

        DynamicResponse result = null;
        // On failure the errors go on the request under "errors" and control returns to the edit
        // action to show the form again.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editAuthorizationRealm"));
        }
        else {
            String authModuleClassName = AuthorizationRealmType.SSO.getAuthModuleClassName();

            // With no loaded realm, the factory creates one bound to the SSO type's auth module
            // class; an existing realm is updated in place.
            if (realm == null) {
                realm = SecurityConfiguration.getAuthorizationRealmFactory()
                        .createAuthorizationRealm(name, authModuleClassName);
            }

            realm.setName(name);
            realm.setDescription(description);

            // Properties are keyed groups-header and group-mapper, not by the form field names
            // they were read from.
            realm.setProperty("groups-header", groupsHeaderName);
            realm.setProperty("group-mapper", groupMapperId);

            // Commit precedes the redirect so the following view request finds the saved realm by
            // the id passed as authorizationRealmId.
            UnitOfWork.getCurrent().commit();
            result = new RedirectResponse(methodUrl("viewAuthorizationRealm"))
                    .addParam("authorizationRealmId", realm.getId());
        }

        return result;
    }
}
