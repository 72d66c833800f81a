package com.torrotix.ubuild.web.admin.security.authentication;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.AuthenticationRealmType;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.security.SystemSecurityAdminSecured;
import com.torrotix.ubuild.web.admin.security.authentication.anthill.AnthillAuthenticationRealmTasks;
import com.torrotix.ubuild.web.admin.security.authentication.ldap.LDAPAuthenticationRealmTasks;
import com.torrotix.ubuild.web.admin.security.authentication.sso.SingleSignOnAuthenticationRealmTasks;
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

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This provides applicable tasks to manage the AuthenticationRealms for the
 * entire uBuild System.
 *
 */
public class AuthenticationRealmTasks
    extends SystemSecurityAdminSecured
    implements SecureTask, Trailable, AuthenticationRealmConstants {

    /**
     * Get the Tasks intance to use for the specified realm.
     *
     * @param realmType the type of Realm to get tasks for.
     * @return
     */
    public AuthenticationRealmTasks getTasksInstanceForAuthenticationRealmType(
            AuthenticationRealmType realmType) {

        // A null realmType throws NullPointerException at the switch itself, so the default branch
        // is reached only by a constant with no tasks class listed here.
        switch(realmType) {
        case Internal:
            return new AnthillAuthenticationRealmTasks();
        case SSO:
            return new SingleSignOnAuthenticationRealmTasks();
        case LDAP:
            return new LDAPAuthenticationRealmTasks();
        default:
            throw new IllegalArgumentException(
                    TranslateMessage.translate("UnsuppotedAuthenticationRealmError", realmType.getDescription()));
        }
    }

    /**
     * Gets the AuthenticationRealm from the request parameter.
     *
     * @param request the servlet request from which to get the
     *         the Realm identification.
     * @param required if false then if the Realm was not specified then will
     *         return null; otherwise if true then will throw exception
     * @return the Realm as specified in the request.
     * @throws AttributeMissingException if the Realm is required but was not
     *         supplied in the request.
     * @throws DynamicResponseException
     */
    public AuthenticationRealm getAuthenticationRealm(
            HttpServletRequest request,
            boolean required) throws AttributeMissingException, DynamicResponseException {

        AuthenticationRealm result = null;

        // The id comes only from the "authenticationRealmId" parameter; a request attribute of
        // that name is not consulted.
        String realmId = Form.get(request, "authenticationRealmId");
        if (realmId != null) {
            result = SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmById(
                    realmId);
        }

        // The attribute is set before the required check, so a found realm is always exposed to
        // the view even when the caller passed required.
        if (result != null) {
            request.setAttribute("authenticationRealm", result);
        }

        // An id that matches no realm is treated the same as a missing id: null when optional,
        // AttributeMissingException when required.
        if ((result == null) && required) {
            throw new AttributeMissingException(TranslateMessage.translate("AuthenticationRealmMissingError"));
        }

        // The property map is published only for a found realm, so views must allow
        // "authRealmProps" to be absent on the create path.
        if (result != null) {
            request.setAttribute("authRealmProps", result.getPropertyValueMap());
        }

        return result;
    }


    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail already stored under "location-id" is reused, so crumbs that callers add
        // extend it instead of replacing it; anything stored under that key must be a
        // BreadCrumbTrail.
        BreadCrumbTrail trail = (BreadCrumbTrail) request.getAttribute("location-id");
        if (trail == null) {
            trail = BreadCrumbTrail.createSystemAuthenticationCrumbTrail();
            request.setAttribute("location-id", trail);
        }
        return trail;
    }


    /**
     * View the list of Realms available.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse viewList(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // A fresh trail replaces any existing one, so the list page always starts from the root
        // crumb.
        request.setAttribute("location-id", BreadCrumbTrail.createSystemAuthenticationCrumbTrail());
        request.setAttribute(KEY_ACTIVE_REALMS,
                SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms());
        request.setAttribute(KEY_INACTIVE_REALMS,
                SecurityConfiguration.getAuthenticationRealmFactory().getDisabledAuthenticationRealms());

        return new ForwardResponse(jspUrl("realm-list"));
    }

    public DynamicResponse viewSecondaryList(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The crumb is appended to the existing trail, or to a new system trail when none is
        // stored yet.
        BreadCrumbTrail trail = getTrail(request);
        BreadCrumb crumb = new BreadCrumb("Secondary Authentication", methodUrl("viewSecondaryList"));
        trail.add(crumb);

        return new ForwardResponse(jspUrl("secondary-realm-list")).addAttr("secondary", Boolean.TRUE);
    }

    /**
     * Controller method to direct the user to edit a new Realm type.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse viewTypes(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        request.setAttribute("location-id", BreadCrumbTrail.createSystemAuthenticationNewAuthenticationRealmCrumbTrail());
        return new ForwardResponse(jspUrl("realm-edit-type"));
    }

    public DynamicResponse viewSecondaryTypes(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        request.setAttribute("location-id", BreadCrumbTrail.createSystemSecondaryAuthenticationNewAuthenticationRealmCrumbTrail());
        return new ForwardResponse(jspUrl("secondary-realm-edit-type")).addAttr("secondary", Boolean.TRUE);
    }

    /**
     * Cancel selection of Realm type.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse cancelTypes(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new RedirectResponse(methodUrl("viewList"));
    }

    public DynamicResponse cancelSecondaryTypes(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }

    /**
     * Controller method to create a new realm of a specified type.  The type
     * must be provided in the request by the TYPE_NAME parameter.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse newAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        // Stays null when no type name is given, which makes the method fall back to the realm
        // list.
        DynamicResponse result = null;

        String realmTypeStr = Form.get(request, TYPE_NAME);
        if (realmTypeStr != null) {
            AuthenticationRealmType realmType =
                    AuthenticationRealmType.valueOf(realmTypeStr);
            if (realmType != null) {
                // The type-specific tasks class builds the create page; this class only dispatches
                // by type.
                String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl(
                        "newAuthenticationRealm");
                result = new ForwardResponse(url);
                // The type name as sent in the request is used as the crumb label.
                request.setAttribute("location-id",
                        BreadCrumbTrail.createSystemAuthenticationSpecificAuthenticationRealmCrumbTrail(realmTypeStr));
            }
        }

        if (result == null) {
            result = new ForwardResponse(methodUrl("viewList"));
        }

        return result;
    }

    public DynamicResponse newSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        DynamicResponse result = null;

        String realmTypeStr = Form.get(request, TYPE_NAME);
        if (realmTypeStr != null) {
            AuthenticationRealmType realmType =
                    AuthenticationRealmType.valueOf(realmTypeStr);
            if (realmType != null) {
                String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl(
                        "newAuthenticationRealm");
                // The secondary flag travels with the forward so the type-specific page renders in
                // secondary mode.
                result = new ForwardResponse(url).addAttr("secondary", Boolean.TRUE);
                request.setAttribute("location-id",
                        BreadCrumbTrail.createSystemSecondaryAuthenticationSpecificAuthenticationRealmCrumbTrail(realmTypeStr));
            }
        }

        if (result == null) {
            result = new ForwardResponse(methodUrl("viewSecondaryList"));
        }

        return result;
    }

    /**
     * Controller method to edit the specified Realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse editAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {
        AuthenticationRealm realm = getAuthenticationRealm(request, true);
        // The realm is required, so a missing id throws before the crumb or edit mode is set.
        request.setAttribute("location-id", BreadCrumbTrail.createSystemAuthenticationViewAuthenticationRealm(realm.getName()));

        // Edit mode is set before forwarding so viewAuthenticationRealm and the type page open the
        // form editable.
        setEditMode(request);

        return new ForwardResponse(methodUrl("viewAuthenticationRealm"));
    }

    /**
     * Controller method to edit the specified Realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse editSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {
        AuthenticationRealm realm = getAuthenticationRealm(request, true);

        setEditMode(request);
        request.setAttribute("location-id", BreadCrumbTrail.createSystemSecondaryAuthenticationViewAuthenticationRealm(realm.getName()));

        return new ForwardResponse(methodUrl("viewAuthenticationRealm")).addAttr("secondary", Boolean.TRUE);
    }

    /**
     * Subcontroller to view (edit or create) any given AuthenticationRealm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse viewAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, false);

        // The crumb is built only when no earlier controller set one, so a trail from an edit or
        // create forward is kept.
        if (request.getAttribute("location-id") == null) {
            if (realm == null) {
                request.setAttribute("location-id",  BreadCrumbTrail.createSystemAuthenticationViewAuthenticationRealm("New Authentication Realm"));
            }
            else if (realm.getName() == null || realm.getName().trim().length() == 0) {
                request.setAttribute("location-id",
                    BreadCrumbTrail.createSystemAuthenticationSpecificAuthenticationRealmCrumbTrail(realm.getClass().getName()));
            }
            else {
                request.setAttribute("location-id",  BreadCrumbTrail.createSystemAuthenticationViewAuthenticationRealm(realm.getName()));
            }
        }
        // Every page for a single realm gets the full authorization realm list, whichever type
        // handles it.
        request.setAttribute("authorizationRealmList", SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());

        AuthenticationRealmType realmType = null;
        // A new realm has no stored login module, so its type comes from the TYPE_NAME parameter;
        // an existing realm's type comes from its login module class.
        if (realm == null) {
            String realmTypeStr = Form.get(request, TYPE_NAME);
            realmType = AuthenticationRealmType.valueOf(realmTypeStr);
        }
        else {
            realmType = AuthenticationRealmType.forLoginModuleClassName(realm.getLoginModuleClassName());
        }
        String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl("viewAuthenticationRealm");

        ForwardResponse r = new ForwardResponse(url);
        // The secondary flag is carried on only when a secondary caller already put it on the
        // request.
        if (request.getAttribute("secondary") != null) {
            r.addAttr("secondary", Boolean.TRUE);
        }

        return r;
    }

    /**
     * Subcontroller to view (edit or create) any given AuthenticationRealm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse viewSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, false);

        if (request.getAttribute("location-id") == null) {
            if (realm == null) {
                request.setAttribute("location-id",  BreadCrumbTrail.createSystemSecondaryAuthenticationViewAuthenticationRealm("New Authentication Realm"));
            }
            else if (realm.getName() == null || realm.getName().trim().length() == 0) {
                request.setAttribute("location-id",
                    BreadCrumbTrail.createSystemSecondaryAuthenticationSpecificAuthenticationRealmCrumbTrail(realm.getClass().getName()));
            }
            else {
                request.setAttribute("location-id",  BreadCrumbTrail.createSystemSecondaryAuthenticationViewAuthenticationRealm(realm.getName()));
            }
        }

        request.setAttribute("authorizationRealmList", SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms());

        AuthenticationRealmType realmType = null;
        if (realm == null) {
            String realmTypeStr = Form.get(request, TYPE_NAME);
            realmType = AuthenticationRealmType.valueOf(realmTypeStr);
        }
        else {
            realmType = AuthenticationRealmType.forLoginModuleClassName(realm.getLoginModuleClassName());
        }
        // This forwards to the type's newAuthenticationRealm method.
        String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl("newAuthenticationRealm");

        ForwardResponse r = new ForwardResponse(url);
        r.addAttr("secondary", Boolean.TRUE);
        return r;
    }

    /**
     * Cancel editing or creating of the current realm.
     *
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse cancelAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        DynamicResponse result = null;

        // Without a stored realm there is nothing to return to, so cancelling a create goes back
        // to the list.
        if (realm == null) {
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            // The id goes in as a redirect parameter because request attributes do not survive the
            // redirect; the view then reloads the saved realm.
            result = new RedirectResponse(methodUrl("viewAuthenticationRealm"))
                .addParam("authenticationRealmId", realm.getId());
        }

        return result;
    }

    /**
     * Cancel editing or creating of the current realm.
     *
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse cancelSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response ) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        DynamicResponse result = null;

        if (realm == null) {
            result = new ForwardResponse(methodUrl("viewSecondaryList")).addAttr("secondary", Boolean.TRUE);
        }
        else {
            result = new ForwardResponse(methodUrl("viewAuthenticationRealm")).addAttr("secondary", Boolean.TRUE);
        }

        return result;
    }

    /**
     * Done with current realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse doneAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Done with current realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse doneSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new ForwardResponse(methodUrl("viewSecondaryList")).addAttr("secondary", Boolean.TRUE);
    }

    public DynamicResponse saveAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Save resolves the type the same way as viewAuthenticationRealm, so a new realm's form
        // must still post TYPE_NAME.
        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        AuthenticationRealmType realmType = null;

        if (realm == null) {
            String realmTypeStr = Form.get(request, TYPE_NAME);
            realmType = AuthenticationRealmType.valueOf(realmTypeStr);
        }
        else {
            realmType = AuthenticationRealmType.forLoginModuleClassName(realm.getLoginModuleClassName());
        }
        // The type-specific tasks class does the actual save; this method only picks the handler.
        String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl("saveAuthenticationRealm");

        return new ForwardResponse(url);
    }

    public DynamicResponse saveSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        AuthenticationRealmType realmType = null;

        if (realm == null) {
            String realmTypeStr = Form.get(request, TYPE_NAME);
            realmType = AuthenticationRealmType.valueOf(realmTypeStr);
        }
        else {
            realmType = AuthenticationRealmType.forLoginModuleClassName(realm.getLoginModuleClassName());
        }

        // The secondary save forwards to the type's saveAuthenticationRealm method.
        String url = getTasksInstanceForAuthenticationRealmType(realmType).methodUrl("saveAuthenticationRealm");

        return new ForwardResponse(url).addAttr("secondary", Boolean.TRUE);
    }

    /**
     * Deactivate the specified realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse deactivateAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Required, so a missing or unknown id throws before any state changes or commit.
        AuthenticationRealm realm = getAuthenticationRealm(request, true);

        realm.setEnabled(false);
        // The flag change is persisted only by this commit.
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Activate the specified realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse activateAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, true);

        realm.setEnabled(true);
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Deactivate the specified secondary realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse deactivateSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, true);

        realm.setEnabled(false);
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }

    /**
     * Activate the specified realm.
     *
     * @param request
     * @param response
     * @return
     */
    public DynamicResponse activateSecondaryAuthenticationRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, true);

        realm.setEnabled(true);
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }


    /**
     * Move the current realm up one position in the search / auth order.
     *
     * @param request
     * @param secondary
     */
    private void moveRealmUp(HttpServletRequest request, boolean secondary)
        throws Exception {

        // Required, so a missing or unknown id throws before any sort order changes.
        AuthenticationRealm realm = getAuthenticationRealm(request, true);
        // Secondary realms are kept by the same factory, so both moves use its login order.
        List<AuthenticationRealm> realms =
                SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms();

        // Each step swaps sort orders with the previous neighbour. If neighbours hold 2 and 3 and
        // the realm is at 3, it takes 2 and the neighbour becomes 3. A realm already at index 0 is
        // left unchanged.
        for (int i = 0; i < realms.size(); i++) {
            // Matching uses equals, since the realm looked up by id need not be the same instance
            // as the list entry.
            if ((realm.equals(realms.get(i))) && (i > 0)) {
                AuthenticationRealm prevRealm = realms.get(i-1);
                // The realm's new value is read before the neighbour is incremented; reversing the
                // two lines would give both realms the same value.
                realm.setSortOrder(prevRealm.getSortOrder());
                prevRealm.setSortOrder(prevRealm.getSortOrder()+1);
            }
        }

        // The commit runs even when nothing matched, which only persists whatever the unit of work
        // already holds.
        UnitOfWork.getCurrent().commit();
    }

    /**
     * Move the current realm down one position in the search / auth order.
     *
     * @param request
     * @param secondary
     */
    public void moveRealmDown(HttpServletRequest request, boolean secondary)
        throws Exception {

        AuthenticationRealm realm = getAuthenticationRealm(request, true);
        List<AuthenticationRealm> realms =
                SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms();

        // This mirrors moveRealmUp: neighbours holding 3 and 4, with the realm at 3, end as 4 and
        // 3. The last realm in the list is left unchanged.
        for (int i = 0; i < realms.size(); i++) {
            if (((realm.equals(realms.get(i)))) && (i < (realms.size()-1))) {
                AuthenticationRealm nextRealm = realms.get(i+1);
                // The realm's new value is read before the neighbour is decremented, for the same
                // reason as in moveRealmUp.
                realm.setSortOrder(nextRealm.getSortOrder());
                nextRealm.setSortOrder(nextRealm.getSortOrder()-1);
            }
        }

        UnitOfWork.getCurrent().commit();
    }

    /**
     * Change the order of the Realm indicated to another location in the list.
     *
     * @param request
     * @param secondary
     */
    public void moveRealm(HttpServletRequest request, boolean secondary)
        throws Exception {

        // Both indexes are positions in the enabled-realm list, not sort order values.
        int curIndex = Form.getIndex(request, "old");
        int newIndex = Form.getIndex(request, "new");

        // Equal indexes return before the list is loaded, so nothing is committed.
        if (curIndex == newIndex) {
            return;
        }

        List<AuthenticationRealm> realms =
                SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms();
        // Both indexes must lie in [0, size); otherwise nothing changes and nothing is committed.
        if ((curIndex >= 0) && (newIndex >= 0) &&
                (realms.size() > curIndex) &
                (realms.size() > newIndex)) {

            // Each pass walks from curIndex toward newIndex, swapping sort orders of one adjacent
            // pair the same way moveRealmUp does.
            if (curIndex > newIndex) {
                for (int i = 0; i < (curIndex-newIndex); i++) {
                    AuthenticationRealm realm = realms.get(curIndex);
                    AuthenticationRealm prevRealm = realms.get(curIndex-i-1);
                    realm.setSortOrder(prevRealm.getSortOrder());
                    prevRealm.setSortOrder(prevRealm.getSortOrder()+1);
                }

            }
            else {
                // This walks upward from curIndex, swapping each adjacent pair the same way
                // moveRealmDown does.
                for (int i = 0; i < (newIndex-curIndex); i++) {
                    AuthenticationRealm realm = realms.get(curIndex);
                    AuthenticationRealm nextRealm = realms.get(curIndex+i+1);
                    realm.setSortOrder(nextRealm.getSortOrder());
                    nextRealm.setSortOrder(nextRealm.getSortOrder()-1);
                }
            }

            // A single commit covers every swap in the move.
            UnitOfWork.getCurrent().commit();
        }
    }

    /**
     * Move the current realm up one position in the search / auth order.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveRealmUp(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The list is reloaded by redirect, so a browser refresh does not repeat the move.
        moveRealmUp(request, false);

        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Move a secondary realm up one position in the search / auth order.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveSecondaryRealmUp(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        moveRealmUp(request, true);

        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }

    /**
     * Move the current realm down one position in the search / auth order.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveRealmDown(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        moveRealmDown(request, false);

        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Move a secondary realm down one position in the search / auth order.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveSecondaryRealmDown(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        moveRealmDown(request, true);

        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }

    /**
     * Change the order of the Realm indicated to another location in the list.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        moveRealm(request, false);

        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Change the order of the Secondary Realm indicated to another location in the list.
     *
     * @param request
     * @param response
     */
    public DynamicResponse moveSecondaryRealm(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        moveRealm(request, true);

        return new RedirectResponse(methodUrl("viewSecondaryList"));
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
        throws Exception {
        // Returning null means no per-object record is checked here.
        return null;
    }


    @Override
    public String getConversationNotFoundUrl() {
        // When a conversation has expired, the user is sent back to the realm list.
        return methodUrl("viewList");
    }
}
