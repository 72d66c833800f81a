/*
 * Routes admin web requests for authorization realms: listing, choosing a type, creating, viewing,
 * editing, cancelling and saving. Work that depends on the realm type is handed off by forwarding
 * to the matching type-specific task class. For a new realm the type comes from the type-name form
 * field, and for an existing realm it is derived from the realm's authorization module class name.
 * getAuthorizationRealm resolves the realm from the authorizationRealmId parameter and stores it
 * and its property map as request attributes, and getTrail uses the same lookup to build the
 * breadcrumbs.
 */
package com.torrotix.ubuild.web.admin.security.authorization;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.AuthorizationRealmType;
import com.torrotix.ubuild.web.admin.security.SystemSecurityAdminSecured;
import com.torrotix.ubuild.web.admin.security.authorization.anthill.AnthillAuthorizationRealmTasks;
import com.torrotix.ubuild.web.admin.security.authorization.ldap.LDAPAuthorizationRealmTasks;
import com.torrotix.ubuild.web.admin.security.authorization.sso.SingleSignOnAuthorizationRealmTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthorizationRealmTasks extends SystemSecurityAdminSecured 
        implements SecureTask, Trailable, AuthorizationRealmConstants {
    
    /**
     * Each call builds a fresh task instance; callers here use it only to obtain its method URLs.
     */
    public AuthorizationRealmTasks getTasksInstanceForAuthorizationRealmType(
            AuthorizationRealmType realmType) {
        switch(realmType) {
        case Internal:
            return new AnthillAuthorizationRealmTasks();
        case LDAP:
            return new LDAPAuthorizationRealmTasks();
        case SSO: 
            return new SingleSignOnAuthorizationRealmTasks();
        // Any enum value without a case above ends up here and fails with a translated
        // IllegalArgumentException.
        default:
            throw new IllegalArgumentException(TranslateMessage.translate("UnsuppotedAuthorizationRealmError", 
                    realmType.getDescription()));
        }
    }
    
    /**
     * Get the authorization realm from the request.
     */
    public AuthorizationRealm getAuthorizationRealm(
            HttpServletRequest request, boolean required) 
                throws AttributeMissingException, DynamicResponseException {
        AuthorizationRealm result = null;
        
        // Without this parameter no lookup happens and the result stays null.
        String realmId = Form.get(request, "authorizationRealmId");
        if (realmId != null) {
            result = SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmById(realmId);
        }
        
        if (result != null) {
            request.setAttribute("authorizationRealm", result);
        }
        
        // When required is true, a missing parameter or a realm that is not found raises
        // AttributeMissingException; when it is false, null is returned and no attributes are set.
        if (result == null && required) {
            throw (new AttributeMissingException(TranslateMessage.translate("AuthorizationRealmMissingError")));
        }
        if (result != null){
            // Exposes the realm's property values to the views as a map.
            request.setAttribute("authRealmProps", result.getPropertyValueMap());
        }
        
        return result;
    }

    
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(final HttpServletRequest request) {
        // Starts from the system authorization trail and appends at most one crumb: a link to the
        // realm when one is found, or an unlinked new-realm crumb in edit mode.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemAuthorizationCrumbTrail();
        try {
            AuthorizationRealm realm = getAuthorizationRealm(request, false);
            if (realm != null) {
                // The query string is built by hand; for a realm whose id is 7 this gives the view
                // URL followed by ?authorizationRealmId=7.
                String viewAuthorizationRealmUrl = methodUrl("viewAuthorizationRealm", false)
                        + "?" + 
                        "authorizationRealmId" + "=" + realm.getId();
                // The realm's name is passed through the translator to form the crumb label.
                trail.add(new BreadCrumb(TranslateMessage.translate(realm.getName()), 
                        viewAuthorizationRealmUrl));
            }
            else if (super.isEditMode(request)) {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewAuthorizationRealm"), null));
            }
            
            return trail;
        }
        catch (AttributeMissingException e) {
            throw new RuntimeException(e);
        }
        catch (DynamicResponseException e) {
            throw new RuntimeException(e);
        }
    }

    public DynamicResponse viewList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        request.setAttribute("location-id", BreadCrumbTrail.createSystemAuthorizationCrumbTrail());
        // Every realm returned by the factory is stored under the active-realms key.
        request.setAttribute(AuthorizationRealmConstants.KEY_ACTIVE_REALMS, 
                SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());
        return new ForwardResponse(jspUrl("realm-list"));
    }

    public DynamicResponse viewTypes(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemAuthorizationNewRealmCrumbTrail();
        request.setAttribute("location-id", trail);
        
        return new ForwardResponse(jspUrl("realm-edit-type"));
    }

    public DynamicResponse cancelTypes(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Reads the chosen type from the type-name field; if the field is absent, result stays null
     * and the request falls back to the list.
     */
    public DynamicResponse newAuthorizationRealm(HttpServletRequest request, 
            final HttpServletResponse response) throws Exception {
        DynamicResponse result = null;
        String realmTypeStr = Form.get(request, AuthorizationRealmConstants.TYPE_NAME);
    
        if (realmTypeStr != null) {
            AuthorizationRealmType realmType = AuthorizationRealmType.valueOf(realmTypeStr);
            if (realmType != null) {
                // Edit mode is set before forwarding, so the type-specific new-realm action starts
                // out editing.
                setEditMode(request);
                String url = getTasksInstanceForAuthorizationRealmType(realmType).methodUrl(
                        "newAuthorizationRealm");
                result = new ForwardResponse(url);
            }
        }
        
        if (result == null) {
            result = new ForwardResponse(methodUrl("viewList"));
        }
        
        return result;
    }

    public DynamicResponse editAuthorizationRealm(HttpServletRequest request, 
            final HttpServletResponse response) throws Exception {
        // Passing true makes a missing or unknown realm id throw before edit mode is set.
        getAuthorizationRealm(request, true);
        setEditMode(request);
    
        // Forwards to this class's own view action, which then dispatches by realm type.
        return new ForwardResponse(methodUrl("viewAuthorizationRealm"));
    }

    public DynamicResponse viewAuthorizationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        AuthorizationRealm realm = getAuthorizationRealm(request, false);
        AuthorizationRealmType realmType = null;
        // A new realm has no module class to inspect yet, so its type has to come from the form.
        if (realm == null) {
            String realmTypeStr = Form.get(request, AuthorizationRealmConstants.TYPE_NAME);
            realmType = AuthorizationRealmType.valueOf(realmTypeStr);
        }
        else { 
            realmType = AuthorizationRealmType.forAuthModuleClassName(realm.getAuthorizationModuleClassName());
        }
        // Forwards to the view action of the task class for the resolved type.
        String url = getTasksInstanceForAuthorizationRealmType(realmType).methodUrl("viewAuthorizationRealm");
        
        return new ForwardResponse(url);
    }

    public DynamicResponse cancelAuthorizationRealm(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        AuthorizationRealm realm = getAuthorizationRealm(request, false);
        DynamicResponse result = null;
        // Cancelling a realm that was never saved returns to the list; otherwise it goes back to
        // that realm's page.
        if (realm == null) {
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewAuthorizationRealm"))
                .addParam("authorizationRealmId", realm.getId());
        }
        return result;
    }


    public DynamicResponse doneAuthorizationRealm(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        return new RedirectResponse(methodUrl("viewList"));
    }


    public DynamicResponse saveAuthorizationRealm(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Resolves the type the same way the view action does, then forwards to that type's save
        // action.
        AuthorizationRealm realm = getAuthorizationRealm(request, false);
        AuthorizationRealmType realmType = null;
        if (realm == null) {
            String realmTypeStr = Form.get(request, AuthorizationRealmConstants.TYPE_NAME);
            realmType = AuthorizationRealmType.valueOf(realmTypeStr);
        }
        else { 
            realmType = AuthorizationRealmType.forAuthModuleClassName(realm.getAuthorizationModuleClassName());
        }
        
        String url = getTasksInstanceForAuthorizationRealmType(realmType).methodUrl("saveAuthorizationRealm");
        
        return new ForwardResponse(url);
    }

    /**
     * @see com.torrotix.ubuild.web.util.SecureTask#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // When a conversation cannot be found, the user is sent back to the realm list.
        return methodUrl("viewList");
    }


    /**
     * @see com.torrotix.ubuild.web.admin.security.SystemSecurityAdminSecured#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        return null;
    }
}
