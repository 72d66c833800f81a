package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.admin.security.authorization.AuthorizationRealmTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupTasks extends SystemSecurityAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {
    public static final String KEY_SUMMARY = "keySummary";
    public static final String METHOD_RETURN = "methodReturn";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";

    @Override
    public String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classUrl(GroupTasks.class) + "/" + method;

        Conversation conversation = Conversation.get();
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result = result + "?cid=" + conversation.getCid();
        }
        
        return result;
    }

    /**
     * @param request the HttpServletRequest object
     * @return AuthorizationRealm the <code>AuthorizationRealm</code> object
     * @throws DynamicResponseException  in case of an error
     * @throws AttributeMissingException  is thrown if the attribute is not found
     */
    public AuthorizationRealm getAuthorizationRealm(
            HttpServletRequest request, boolean required) throws DynamicResponseException,
            AttributeMissingException {
        return new AuthorizationRealmTasks().getAuthorizationRealm(request, required);
    }

    /**
     * @param request       The request object
     * @param required      specifies if the group is required or not
     * 
     */
    public Group getGroup(
            HttpServletRequest request,
            boolean required)
            throws AttributeMissingException, DynamicResponseException {
        Group result = null;
        Conversation conversation = getConversation(request);

        String groupId = Form.get(request, "groupId");
        if (groupId == null) {
            groupId = (String) conversation.getAttribute("groupId");
        }

        if (groupId != null) {
            result = SecurityConfiguration.getGroupFactory().getGroupById(groupId);
            conversation.setAttribute("groupId", result.getId());
            request.setAttribute("groupId", result.getId());
            request.setAttribute("group", result);

        }

        if (result == null && required) {
            throw new AttributeMissingException(
                    TranslateMessage.translate("ItemIsMissing", "group"));
        }

        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();

        try {
            trail.add(new BreadCrumb(TranslateMessage.translate("Groups"),
                                     methodUrl("viewGroups", false)));
            Group group = getGroup(request, false);

            if (group != null) {
                String viewGroupUrl = new StringBuilder().append(methodUrl("viewGroup", false))
                                                         .append("?")
                                                         .append("groupId")
                                                         .append("=")
                                                         .append(group.getId())
                                                         .toString();

                trail.add(new BreadCrumb(group.getName(), viewGroupUrl));
            }
            else if (super.isEditMode(request)) {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewGroup"), null));
            }

            return trail;
        }
        catch (AttributeMissingException e) {
            // could not find attribute, this is a programmer error
            throw new RuntimeException(e);
        }
        catch (DynamicResponseException e) {
            // this is a programmer error
            throw new RuntimeException(e);
        }
    }

    /**
     * View all uBuild groups.
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse viewGroups(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        getOrBeginConversation(request).close();

        request.setAttribute("groupList", SecurityConfiguration.getGroupFactory().getAllGroups());
        return new ForwardResponse(jspUrl("viewGroups"));
    }

    /**
     * Edit a Group
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse editGroup(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        return new ForwardResponse(methodUrl("viewGroup")).addAttr("mode", "edit");
    }

    /**
     * View the information of a specific uBuild group.
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse viewGroup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        Group group = getGroup(request, false);

        if (group == null) {
            List<AuthorizationRealm> realmList =
                    SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms();
            SecurityHelper helper = new SecurityHelper();
            Iterator<AuthorizationRealm> itr = realmList.iterator();
            while (itr.hasNext()) {
                AuthorizationRealm realm = itr.next();

                // Remove AuthorizationRealms that do not support group management
                if (!helper.isGroupManagementAllowed(realm)) {
                    itr.remove();
                }
            }

            setEditMode(request);
            request.setAttribute("authorizationRealmList", realmList);
        }
        else {
            // Store the AuthorizationRealm for use in the JSP
            // We will decide if we can manage the group or edit the groups name and description
            // based on the the AuthorizationRealm
            AuthorizationRealm realm = group.getAuthorizationRealm();
            request.setAttribute("authorizationRealm", realm);
            boolean canManage = new SecurityHelper().isGroupManagementAllowed(realm);
            request.setAttribute("isGroupManagementAllowed", canManage);
        }

        return new ForwardResponse(jspUrl("viewGroup"));
    }

    /**
     * Save an existing or new uBuild group.
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse saveGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        Group group = getGroup(request, false);

        String name = Form.get(request, "groupName");

        // Get the id of the AuthorizationRealm, this is only supplied if creating a new group
        AuthorizationRealm realm = getAuthorizationRealm(request, false);

        // validate name -- unique name
        if (name == null || name.length() == 0) {
            errors.addFieldError("groupName", TranslateMessage.translate("GroupNameError"));
        }
        else if (group == null || !name.equalsIgnoreCase(group.getName())) {
            List<Group> groups = SecurityConfiguration.getGroupFactory().getAllGroups();

            for (Group g : groups) {
                if (g.getName().equalsIgnoreCase(name)) {
                    errors.addFieldError("groupName",
                            TranslateMessage.translate("GroupNameUniqueError"));
                }
            }
        }

        // Only permit the creator of the group to specify the AuthorizationRealm
        if (group != null && realm != null) {
            errors.addFieldError("authorizationRealmId", 
                                 TranslateMessage.translate("AuthorizationRealmCannotBeChangedError"));
        }
        // New group, and no realm supplied
        else if (group == null && realm == null) {
            errors.addFieldError("authorizationRealmId", 
                                 TranslateMessage.translate("AuthorizationRealmRequiredError"));
        }

        if (errors.isEmpty()) {
            if (group == null) {
                group = SecurityConfiguration.getGroupFactory().createGroup(realm, name);
            }
            else {
                group.setName(name);
            }

            conversation.getUow().commit();
            conversation.removeAttribute("groupId");
            result = new RedirectResponse(methodUrl("viewGroups"));
        }
        else {
            request.setAttribute("errors", errors);

            if (name != null) {
                request.setAttribute("name", name);
            }
            if (realm != null) {
                request.setAttribute("authorizationRealmId", realm.getId());
            }
            result = new ForwardResponse(methodUrl("viewGroup", false));
        }

        return result;
    }

    /**
     * Delete an existing uBuild group.
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse deleteGroup(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        Group group = getGroup(request, true);

        // Delete the Group
        SecurityConfiguration.getGroupFactory().deleteGroup(group);
        conversation.getUow().commit();

        conversation.removeAttribute("groupId");

        return new RedirectResponse(methodUrl("viewGroups"));
    }

    /**
     * Cancel a group create or edit action.
     *
     * @param request The request object
     * @param response The response object
     * @return The appropriate dynamic response
     */
    public DynamicResponse cancelGroup(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        conversation.removeAttribute("groupId");
        return new RedirectResponse(methodUrl("viewGroups"));
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        return new SystemTasks().getConversationNotFoundUrl();
    }
}
