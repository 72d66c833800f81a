/*
 * Serves the admin pages for an LDAP authorization realm, which besides a name and description
 * stores settings for finding groups and the id of a group mapper. The view action loads any realm
 * for the request and puts the result of getAllGroupMappers on the request as groupMapperList; new
 * and edit set edit mode and forward to it. Saving reads every form field, validates them
 * together, and on success creates or updates the realm, writes each group setting as a realm
 * property, commits and redirects to the view.
 */
package com.torrotix.ubuild.web.admin.security.authorization.ldap;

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

public class LDAPAuthorizationRealmTasks extends AuthorizationRealmTasks implements SecureTask, Trailable,
    AuthorizationRealmConstants {

    public static final String NAME_FIELD = "name";

    public static final String DESCRIPTION_FIELD = "description";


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
        String groupAttribute = Form.get(request, "group-attribute");
        String groupName = Form.get(request, "group-name");
        String groupBase = Form.get(request, "group-base");
        String groupSearch = Form.get(request, "group-search");
        String groupSearchSubtree = Form.get(request, "group-search-subtree");
        String groupMapperId = Form.get(request, "group-mapper");

        // The name error is added as a fixed message, unlike the translated messages used for the
        // other fields.
        if (name == null) {
            errors.addFieldError(NAME_FIELD, "Name is empty");
        }
        // Group lookup must be set up in exactly one of two ways: group-attribute alone, or
        // group-name, group-base and group-search together. With neither attribute nor name given,
        // all four fields are flagged.
        if ((groupAttribute == null) && (groupName == null)) {
            errors.addFieldError("group-attribute", TranslateMessage.translate("LDAPGroupRequiredError"));
            errors.addFieldError("group-name", TranslateMessage.translate("LDAPGroupRequiredError"));
            errors.addFieldError("group-base", TranslateMessage.translate("LDAPGroupRequiredError"));
            errors.addFieldError("group-search", TranslateMessage.translate("LDAPGroupRequiredError"));
        }
        // With group-attribute set, each of name, base and search is rejected on its own field, so
        // mixing the two modes fails.
        if ((groupAttribute != null) && (groupName != null)) {
            errors.addFieldError("group-name", TranslateMessage.translate("LDAPGroupNameError"));
        }
        if ((groupAttribute != null) && (groupBase != null)) {
            errors.addFieldError("group-base", TranslateMessage.translate("LDAPGroupBaseError"));
        }
        if ((groupAttribute != null) && (groupSearch != null)) {
            errors.addFieldError("group-search", TranslateMessage.translate("LDAPGroupSearchError"));
        }
        // Without group-attribute, giving any one of name, base or search makes the other two
        // required; for example, name and base given with search empty flags only group-search,
        // from this check.
        if ((groupAttribute == null) && ((groupName != null) || (groupBase != null)) && (groupSearch == null)) {
            errors.addFieldError("group-search", TranslateMessage.translate("LDAPGroupSearchSearchError"));
        }
        if ((groupAttribute == null) && ((groupName != null) || (groupSearch != null)) && (groupBase == null)) {
            errors.addFieldError("group-base", TranslateMessage.translate("LDAPGroupBaseSearchError"));
        }
        // If only base or search is given, group-name is flagged both here and by the first check,
        // so that field can receive two errors.
        if ((groupAttribute == null) && ((groupSearch != null) || (groupBase != null)) && (groupName == null)) {
            errors.addFieldError("group-name", TranslateMessage.translate("LDAPGroupNameSearchError"));
        }
        // A group mapper id is required in either mode.
        if (groupMapperId == null) {
            errors.addFieldError("group-mapper", TranslateMessage.translate("GroupMapperRequiredError"));
        }

        DynamicResponse result = null;
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editAuthorizationRealm"));
        }
        else {
            // The LDAP type's auth module class is used only when a new realm is created.
            String authModuleClassName = AuthorizationRealmType.LDAP.getAuthModuleClassName();

            if (realm == null) {
                realm = SecurityConfiguration.getAuthorizationRealmFactory()
                        .createAuthorizationRealm(name, authModuleClassName);
            }

            realm.setName(name);
            realm.setDescription(description);

            // All six values are passed on every save, null included, so empty fields are written
            // too rather than skipped; group-search-subtree is stored without any check.
            realm.setProperty("group-attribute", groupAttribute);
            realm.setProperty("group-base", groupBase);
            realm.setProperty("group-mapper", groupMapperId);
            realm.setProperty("group-name", groupName);
            realm.setProperty("group-search", groupSearch);
            realm.setProperty("group-search-subtree", groupSearchSubtree);

            // Commit precedes the redirect so the following view request finds the saved realm by
            // its id.
            UnitOfWork.getCurrent().commit();
            result = new RedirectResponse(methodUrl("viewAuthorizationRealm"))
                .addParam("authorizationRealmId", realm.getId());
        }

        return result;
    }
}
