/*
 * Handles admin web actions for LDAP authentication realms. The new and edit actions route into
 * the view action in edit mode. The view action loads the realm, flags any stored user pattern as
 * an error and supplies the authorization realm list to "view-main". Saving reads the connection,
 * URL, user lookup and attribute fields and validates them. It then creates or updates the realm,
 * writes each value as a realm property and commits. A failure during that step is shown on the
 * view page as a "testResult" error with its stack trace, while validation errors forward to the
 * edit action.
 */
package com.torrotix.ubuild.web.admin.security.authentication.ldap;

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

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class LDAPAuthenticationRealmTasks extends AuthenticationRealmTasks
        implements SecureTask, AuthenticationRealmConstants {
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String AUTHORIZATION_REALM_FIELD = "authorizationRealm";

    @Override
    public DynamicResponse newAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Unlike editAuthenticationRealm, edit mode is passed here as a "mode" attribute on the
        // forward rather than through setEditMode.
        return new ForwardResponse(methodUrl("viewAuthenticationRealm")).addAttr("mode", "edit");
    }

    @Override
    public DynamicResponse viewAuthenticationRealm(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        AuthenticationRealm realm = getAuthenticationRealm(request, false);

        // A realm that still has a non-empty user pattern is flagged as soon as it is viewed,
        // matching the save action, which rejects any user pattern. The admin therefore sees that
        // user base and user search must be used instead.
        if (realm != null && !StringUtils.isEmpty(realm.getProperty("user-pattern"))) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("user-pattern", TranslateMessage.translate("LDAPUserPatternError"));
            request.setAttribute("errors", errors);
        }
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

        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        FormErrors errors = new FormErrors();

        String connectionName = null,
            connectionPwd = null;
        // Connection credentials are read only when this box is checked. Otherwise both stay null
        // and are saved as null, which clears any stored connection name and password.
        boolean useConnection = Form.getBoolean(request, "useConnectionUser");
        if (useConnection) {
            // The stored password is handed to Form.getPassword together with the submitted field.
            // For a new realm there is nothing stored, so null is passed.
            String currentConnPwd = (realm == null ? null
                : realm.getProperty("connection-password"));
            connectionName = Form.get(request, "connection-name");
            connectionPwd = Form.getPassword(request, "connection-password", currentConnPwd);
        }

        String name = Form.get(request, NAME_FIELD);
        String description = Form.get(request, DESCRIPTION_FIELD);
        String contextFactory = Form.get(request, "context-factory");
        String ldapURL = Form.get(request, "url");
        String userPattern = Form.get(request, "user-pattern");
        String userBase = Form.get(request, "user-base");
        boolean userSearchSubtree = Form.getBoolean(request, "user-search-subtree");
        boolean userCaseSensitive = Form.getBoolean(request, "user-search-case-sensitive");
        boolean manualImportUsers = Form.getBoolean(request, "manual-user-import");
        String userSearch = Form.get(request, "user-search");
        String nameAttr = Form.get(request, "name-attribute");
        String emailAttr = Form.get(request, "email-attribute");
        String imAttr = Form.get(request, "im-attribute");
        String allowedPatterns = Form.get(request, "allowed-user-patterns");
        String blockedPatterns = Form.get(request, "blocked-user-patterns");

        AuthorizationRealm authorizationRealm = null;
        String authorizationRealmId = Form.get(request, AUTHORIZATION_REALM_FIELD);

        if (name == null) {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }
        if (contextFactory == null) {
            errors.addFieldError("context-factory", TranslateMessage.translate("ContextFactoryRequiredError"));
        }
        if (ldapURL == null) {
            errors.addFieldError("url", TranslateMessage.translate("LDAPURLRequiredError"));
        }
        else {
            if (ldapURL.indexOf("://") >= 0) {
                if (!ldapURL.toLowerCase().startsWith("ldap://")
                    && !ldapURL.toLowerCase().startsWith("ldaps://")) {
                    errors.addFieldError("url", TranslateMessage.translate("LDAPURLBadError"));
                }
            }
            else {
                ldapURL = "ldap://" + ldapURL;
            }
        }
        // Once either credential is given, both are required. A missing name is checked first, so
        // at most one of these two errors is added.
        if (connectionName != null || connectionPwd != null) {
            if (connectionName == null) {
                errors.addFieldError("connection-name",
                    TranslateMessage.translate("LDAPNamePasswordRequiredError"));
            }
            else if (connectionPwd == null) {
                errors.addFieldError("connection-password",
                    TranslateMessage.translate("LDAPNamePasswordRequiredError2"));
            }
        }
        // Any user pattern is rejected, and every later check sits in the else branch. A form with
        // a pattern therefore reports only this error and skips the user base, user search and
        // authorization realm checks. Inside the else branch, the userPattern == null tests are
        // always true.
        if (userPattern != null) {
            errors.addFieldError("user-pattern", TranslateMessage.translate("LDAPUserPatternError"));
        }
        else {
            // Neither base nor search flags both fields. A base without a search flags the search,
            // and a search without a base flags the base.
            if ((userPattern == null) && (userBase == null)) {
                errors.addFieldError("user-base", TranslateMessage.translate("LDAPUserSearchError"));
                errors.addFieldError("user-search", TranslateMessage.translate("LDAPUserSearchError"));
            }
            if ((userPattern == null) && (userBase != null)) {
                if (userSearch == null) {
                    errors.addFieldError("user-search",
                        TranslateMessage.translate("LDAPUserSearchRequiredError"));
                }
            }
            if ((userPattern == null) && (userSearch != null)) {
                if (userBase == null) {
                    errors.addFieldError("user-base", TranslateMessage.translate("LDAPUserBaseRequiredError"));
                }
            }
            if (authorizationRealmId == null) {
                errors.addFieldError(AUTHORIZATION_REALM_FIELD, TranslateMessage.translate("AuthorizationRealmRequiredError"));
            }
            else {
                // A failed lookup is recorded against the name field rather than the authorization
                // realm field.
                try {
                    authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                            .getAuthorizationRealmById(authorizationRealmId);
                }
                catch (Exception e) {
                    errors.addFieldError(NAME_FIELD, TranslateMessage.translate("AuthorizationRealmNotFoundError"));
                }
            }
        }
        if (errors.isEmpty()) {
            // Creation, all property writes and the commit share this try, so any exception,
            // including a failed commit, is shown on the page instead of being thrown out of the
            // action.
            try {
                String loginModuleClassName = AuthenticationRealmType.LDAP.getLoginModuleClassName();

                if (realm == null) {
                    realm = SecurityConfiguration.getAuthenticationRealmFactory()
                            .createAuthenticationRealm(name, loginModuleClassName, authorizationRealm);
                }

                realm.setName(name);
                realm.setDescription(description);
                // The login module class is set explicitly on every save, so an existing realm
                // always ends up with the LDAP type's class.
                realm.setLoginModuleClassName(loginModuleClassName);
                realm.setAuthorizationRealm(authorizationRealm);
                // Saved realms are always marked read-only.
                realm.setReadOnly(true);
                realm.setProperty("allowed-user-patterns", allowedPatterns);
                realm.setProperty("blocked-user-patterns", blockedPatterns);
                realm.setProperty("connection-name", connectionName);
                realm.setProperty("connection-password", connectionPwd);
                realm.setProperty("context-factory", contextFactory);
                realm.setProperty("email-attribute", emailAttr);
                realm.setProperty("name-attribute", nameAttr);
                realm.setProperty("im-attribute", imAttr);
                // The password attribute is always cleared on save.
                realm.setProperty("password-attribute", null);
                realm.setProperty("url", ldapURL);
                realm.setProperty("user-base", userBase);
                realm.setProperty("user-pattern", userPattern);
                // Checkbox values are stored as the strings "true" or "false".
                realm.setProperty("user-search-case-sensitive", String.valueOf(userCaseSensitive));
                realm.setProperty("manual-user-import", String.valueOf(manualImportUsers));
                realm.setProperty("user-search", userSearch);
                realm.setProperty("user-search-subtree", String.valueOf(userSearchSubtree));

                UnitOfWork.getCurrent().commit();

                result = new RedirectResponse(methodUrl("viewAuthenticationRealm"))
                        .addParam("authenticationRealmId", realm.getId());
            }
            catch (Exception e) {
                // The error text is the translated header, a newline and the full stack trace,
                // added under the "testResult" field.
                StringWriter writer = new StringWriter();
                writer.write(TranslateMessage.translate("LDAPTestingError") + "\n");
                e.printStackTrace(new PrintWriter(writer));
                errors.addFieldError("testResult", writer.toString());
                request.setAttribute("errors", errors);
                // The realm being saved is exposed so the view can show it, even if it was just
                // created and the commit did not complete.
                request.setAttribute("keyRealm", realm);
                result = new ForwardResponse(methodUrl("viewAuthenticationRealm"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            // Validation failures return to the edit action with the errors on this request, and
            // nothing is written to the realm.
            result = new ForwardResponse(methodUrl("editAuthenticationRealm"));
        }

        return result;
    }

}
