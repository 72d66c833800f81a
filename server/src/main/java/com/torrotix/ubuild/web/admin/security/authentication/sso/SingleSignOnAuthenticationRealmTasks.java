/*
 * Handles the admin web requests for creating, viewing, editing and saving a single sign-on
 * authentication realm. The new and edit actions forward to the view action. The view action looks
 * up the realm through the inherited getAuthenticationRealm and stores every authorization realm
 * on the request for the form. Saving reads and validates the form fields and creates the realm
 * when none was found. It then copies the fields onto the realm and commits the current unit of
 * work. On success it redirects to the generic realm view with the realm's id, and on failure it
 * forwards back to edit with the collected errors.
 */
package com.torrotix.ubuild.web.admin.security.authentication.sso;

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

import org.apache.commons.lang3.StringUtils;

/**
 * A set of Web MVC tasks that are used when configuring and using the Single Sign-on authentication
 * realm.
 *
 */
public class SingleSignOnAuthenticationRealmTasks extends AuthenticationRealmTasks 
        implements SecureTask, AuthenticationRealmConstants {
    /**
     * Request parameter names read by saveAuthenticationRealm; each is also the key under which a
     * field error is recorded.
     */
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String USER_HEADER_FIELD = "userHeaderName";
    public static final String LOGOUT_URL_FIELD = "logoutURL"; 
    public static final String AUTHORIZATION_REALM_FIELD = "authorizationRealm";
    
    /**
     * @see AuthenticationRealmTasks#newAuthenticationRealm(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public DynamicResponse newAuthenticationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Creating a realm reuses the view action, with mode set to edit, rather than having a
        // page of its own.
        return new ForwardResponse(methodUrl("viewAuthenticationRealm"))
                .addAttr("mode", "edit");
    }

    /**
     * @see AuthenticationRealmTasks#viewAuthenticationRealm(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public DynamicResponse viewAuthenticationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // The returned realm is discarded; the call is made only for the lookup's effect on the
        // request, with false as the required flag.
        getAuthenticationRealm(request, false);
        // Supplies the choices for the authorization realm field.
        request.setAttribute("authorizationRealmList", 
                SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());
        return new ForwardResponse(jspUrl("view-main"));
    }

    /**
     * @see AuthenticationRealmTasks#editAuthenticationRealm(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public DynamicResponse editAuthenticationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getAuthenticationRealm(request, false);
        // Edit mode is set on the request before forwarding, so the view action that follows sees
        // it.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewAuthenticationRealm"));
    }
    
    /**
     * @param request the servlet request.
     * @param response the servlet response.
     * @return the response leading to the necessary view.
     * @throws Exception passed through.
     */
    @Override
    public DynamicResponse saveAuthenticationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // A null realm here takes the creation branch below instead of updating an existing one.
        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        FormErrors errors = new FormErrors();
        String name = Form.get(request, NAME_FIELD);
        String description = Form.get(request, DESCRIPTION_FIELD);
        String userHeaderName = Form.get(request, USER_HEADER_FIELD);
        String logoutURL = Form.get(request, LOGOUT_URL_FIELD);
        AuthorizationRealm authorizationRealm = null;
        String authorizationRealmId = Form.get(request, AUTHORIZATION_REALM_FIELD);
        
        // Validation.
        if (name == null) {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }
        
        if (StringUtils.isBlank(logoutURL)) {
            errors.addFieldError(LOGOUT_URL_FIELD, 
                    TranslateMessage.translate("SSOLogoutRequiredError"));
        }
        
        if (userHeaderName == null) {
            errors.addFieldError(USER_HEADER_FIELD, 
                    TranslateMessage.translate("SSOHeaderRequiredError"));
        }
        
        if (authorizationRealmId == null) {
            errors.addFieldError(AUTHORIZATION_REALM_FIELD, 
                    TranslateMessage.translate("AuthorizationRealmRequiredError"));
        }
        else {
            // A lookup failure is caught and recorded as a form error, so the user gets the edit
            // form back instead of an exception.
            try {
                authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                        .getAuthorizationRealmById(authorizationRealmId);
            }
            catch (Exception e) {
                errors.addFieldError(NAME_FIELD, 
                        TranslateMessage.translate("AuthorizationRealmNotFoundError"));
            }
        }
        
        DynamicResponse result = null;
        // All checks run before this point, so every field error is reported at once rather than
        // only the first.
        if (errors.isEmpty()) {
            String loginModuleClassName = AuthenticationRealmType.SSO.getLoginModuleClassName();
            
            // The setters below run on both new and existing realms, so both paths end with the
            // same field values.
            if (realm == null) {
                // Create a new SSO realm.
                realm = SecurityConfiguration
                        .getAuthenticationRealmFactory()
                        .createAuthenticationRealm(
                                name, 
                                loginModuleClassName, 
                                authorizationRealm);
            }
            
            // Set properties on the realm
            realm.setName(name);
            realm.setDescription(description);
            realm.setLoginModuleClassName(loginModuleClassName);
            realm.setAuthorizationRealm(authorizationRealm);
            // The SSO-specific values are stored as generic realm properties under the keys
            // logout-url and user-header.
            realm.setProperty("logout-url", logoutURL);
            realm.setProperty("user-header", userHeaderName);
            
            // The commit must follow the setters; without it the changes are not written before
            // the redirect.
            UnitOfWork.getCurrent().commit();
            // The redirect targets the generic AuthenticationRealmTasks view action rather than
            // this class's, passing the realm id as a parameter.
            result = new RedirectResponse(
                    new AuthenticationRealmTasks().methodUrl("viewAuthenticationRealm"))
                .addParam("authenticationRealmId", realm.getId());
        }
        else{
            // The errors go into a request attribute and the request is forwarded, not redirected,
            // so the attribute survives into the edit action.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editAuthenticationRealm"));
        }
        return result;
    }
}
