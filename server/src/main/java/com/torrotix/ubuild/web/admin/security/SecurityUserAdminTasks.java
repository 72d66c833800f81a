/*
 * Handles the admin screens that edit group membership from either side: which users belong to a
 * group, and which groups a user belongs to. Each view method opens or joins a conversation and
 * forwards to a page. The JSON methods list current members and candidates. The save methods take
 * the posted ids as the full wanted membership, diff them against the current one, commit the
 * conversation and redirect. getGroup keeps the group id in the conversation for later calls, and
 * who may be changed is decided per user by SecurityHelper and per group by canAdministerGroup.
 */
package com.torrotix.ubuild.web.admin.security;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SecurityUserAdminTasks extends SystemSecurityAdminSecured
implements SecureTask, Trailable, ConversationLifecycleSupport {

    private static Logger log = Logger.getLogger(SecurityUserAdminTasks.class);

    /**
     * Constructor.
     */
    public SecurityUserAdminTasks() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createSystemCrumbTrail();
    }

    public DynamicResponse viewAddRemoveGroupUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Starts the conversation that later calls for this page share; getGroup stores the
        // groupId in it.
        getOrBeginConversation(request);
        // required is true, so a request with no known group fails here with
        // AttributeMissingException before the page renders.
        getGroup(request, true);

        return new ForwardResponse(jspUrl("viewAddRemoveGroupUsers"));
    }

    public DynamicResponse saveAddRemoveGroupUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);

        UBuildUserFactory userFactory = UBuildUserFactory.getInstance();
        Group group = getGroup(request, true);

        // The posted userId values are the complete wanted membership, not a delta: a current
        // member whose id is absent here is a candidate for removal.
        Long[] userIds = Form.getIdArray(request, "userId");
        Set<UBuildUser> targetMembers = new HashSet<UBuildUser>();
        for (Long id : userIds) {
            targetMembers.add(userFactory.restore(id));
        }

        // remove current users that are no longer in the new users list
        for (UBuildUser user : userFactory.restoreAllForGroup(group)) {
            // Users for whom group management is not allowed keep their membership even when left
            // out of the posted list. Example: members A and B are current and only A is posted; B
            // is removed only if isGroupManagementAllowed(B) is true.
            if (!targetMembers.contains(user) && new SecurityHelper().isGroupManagementAllowed(user)) {
                user.removeGroup(group);
            }
        }

        // add
        for (UBuildUser user : targetMembers) {
            // The same check guards additions, so a posted user for whom group management is not
            // allowed is not added.
            if (new SecurityHelper().isGroupManagementAllowed(user)) {
                user.addGroup(group);
            }
        }

        // The membership changes made above are committed here, before the redirect to
        // GroupTasks.viewGroup for the same group is built.
        conv.commitAndClose();
        DynamicResponse result = new RedirectTopResponse(new GroupTasks().methodUrl("viewGroup")).addParam("groupId", group.getId());
        return result;
    }

    public DynamicResponse getGroupCurrentUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        UBuildUserFactory userFactory = UBuildUserFactory.getInstance();
        // required is false, so with no group known the answer is an empty list rather than an
        // error.
        Group group = getGroup(request, false);

        // LinkedHashSet keeps the order returned by restoreAllForGroup.
        Set<UBuildUser> users = new LinkedHashSet<UBuildUser>();
        if (group != null) {
            Collections.addAll(users, userFactory.restoreAllForGroup(group));
        }

        // The JSON is built before close so every user and realm read happens while the
        // conversation is open.
        String content = toUserJSON(users);
        conv.close();

        // no-cache keeps the browser from reusing an older membership list after a save.
        response.setHeader("Cache-Control", "no-cache");

		return new ContentResponse("application/json", content);
    }

    public DynamicResponse getGroupNewUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        UBuildUserFactory userFactory = UBuildUserFactory.getInstance();
        Group group = getGroup(request, false);

        Set<UBuildUser> result = new LinkedHashSet<UBuildUser>();
        String queryString = Form.get(request, "query");

        // Candidates start as every user minus those already in the group; each pass below only
        // removes entries.
        Collections.addAll(result, userFactory.restoreAll());
        if (group != null) {
            result.removeAll(Arrays.asList(userFactory.restoreAllForGroup(group)));
        }

        // /filter by name if there is a query
        if (queryString != null && !queryString.equals("") && !queryString.equals("*") && !queryString.equals("all")) {
            Iterator<UBuildUser> itr = result.iterator();
            while (itr.hasNext()) {
                UBuildUser user = itr.next();
                if (!StringUtils.containsIgnoreCase(user.getName(), queryString)) {
                    itr.remove();
                }
            }
        }

        // remove users that cannot be managed
        Iterator<UBuildUser> itr = result.iterator();
        while (itr.hasNext()) {
            UBuildUser user = itr.next();
            // A user is kept only when group management is allowed and isDeleteable is true; every
            // other user is removed.
            if (new SecurityHelper().isGroupManagementAllowed(user) && user.isDeleteable()) {
                continue;
            }

            itr.remove();
        }

        // remove users not in the same realm
        Iterator<UBuildUser> itr1 = result.iterator();
        while (itr1.hasNext()) {
            UBuildUser user = itr1.next();
            // Realms are compared by reference, so a candidate stays only when its authentication
            // realm yields the very same authorization realm object as the group's. With no group,
            // this pass keeps everyone.
            if (group != null && user.getAuthenticationRealm().getAuthorizationRealm() != group.getAuthorizationRealm()) {
                itr1.remove();
            }
        }

        // /remove inactive users since they can't be added to group
        Iterator<UBuildUser> itr2 = result.iterator();
        while (itr2.hasNext()) {
            UBuildUser user = itr2.next();
            if (user.isInactive()) {
                itr2.remove();
            }
        }

        String content = toUserJSON(result);
        conv.close();

        response.setHeader("Cache-Control", "no-cache");

		return new ContentResponse("application/json", content);
    }

    /**
     * Serializes with Gson into an object holding totalRecords, equal to the collection size, and
     * items, one map per user with id, names, both realm names, CanManage and Active. An empty
     * collection gives totalRecords 0 and an empty items list. Each user's authentication realm
     * and its authorization realm are dereferenced without a null check.
     */
    protected String toUserJSON(Collection<UBuildUser> users) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("totalRecords", users.size());

        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        for (UBuildUser user : users) {
            AuthenticationRealm authRealm = user.getAuthenticationRealm();
            AuthorizationRealm authorRealm = authRealm.getAuthorizationRealm();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("UserId", user.getId());
            item.put("Name", user.getName());
            item.put("ActualName", user.getActualName());
            item.put("AuthenticationRealm", authRealm.getName());
            item.put("AuthorizationRealm", authorRealm.getName());
            item.put("CanManage", new SecurityHelper().isGroupManagementAllowed(user));
            item.put("Active", !user.isInactive());
            items.add(item);
        }

        map.put("items", items);
        Gson gson = new Gson();

        return gson.toJson(map);
    }

    public DynamicResponse viewUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // viewUser only hands off to UserTasks, so the conversation it opened is closed before the
        // redirect.
        Conversation conversation = getOrBeginConversation(request);
        UBuildUser user = getUser(request);
        if (conversation != null) {
            conversation.close();
        }

        // Redirects to the user view in UserTasks, keeping the userId.
        return new RedirectResponse(new UserTasks().methodUrl("viewUser")).addParam("userId", user.getId());
    }

    public DynamicResponse viewAddRemoveUserGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {

        getOrBeginConversation(request);
        getUser(request);

        return new ForwardResponse(jspUrl("viewAddRemoveUserGroups"));
    }

    public DynamicResponse saveAddRemoveUserGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        UBuildUser user = getUser(request);

        // assert group management is allowed for the user's realm
        AuthenticationRealm realm = user.getAuthenticationRealm();
        AuthorizationRealm authRealm = realm.getAuthorizationRealm();
        // The realm check runs before any membership is touched, so a realm that does not allow
        // group management aborts the save with IllegalArgumentException and nothing changes.
        boolean allowsGroupMgmt = new SecurityHelper().isGroupManagementAllowed(authRealm);
        if (!allowsGroupMgmt) {
            throw new IllegalArgumentException(TranslateMessage.translate("GroupsManagementNotAllowedException", authRealm.getName()));
        }

        // Posted groupId values are the full wanted set of groups; ids that getGroupById cannot
        // resolve are dropped.
        String[] groupIds = Form.getStringArray(request, "groupId");
        Set<Group> targetMembers = new HashSet<Group>();
        for (String groupId : groupIds) {
            Group group = SecurityConfiguration.getGroupFactory().getGroupById(groupId);
            if (group != null) {
                targetMembers.add(group);
            }
        }

        // remove from current groups that are no longer in the new groups list
        for (Group group : user.getGroups()) {
            // Groups the current user cannot administer are left as they are, whether or not they
            // were posted.
            if (!targetMembers.contains(group) && canAdministerGroup(group)) {
                user.removeGroup(group);
            }
        }

        // add
        for (Group group : targetMembers) {
            if (canAdministerGroup(group)) {
                user.addGroup(group);
            }
        }

        // The group changes are committed before the redirect is built.
        conv.commitAndClose();
        // This goes through viewUser here, which closes the conversation and redirects on to
        // UserTasks.
        DynamicResponse result = new RedirectTopResponse(methodUrl("viewUser"))
            .addParam("userId", user.getId());
        return result;
    }

    public DynamicResponse getUserCurrentGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        UBuildUser user = getUser(request);

        Set<Group> groups = new LinkedHashSet<Group>();
        // user.getGroups() returns an array, and the LinkedHashSet keeps its order for the JSON.
        Collections.addAll(groups, user.getGroups());

        String content = toGroupJSON(groups);
        conv.close();

        response.setHeader("Cache-Control", "no-cache");

		return new ContentResponse("application/json", content);
    }

    public DynamicResponse getUserNewGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        UBuildUser user = getUser(request);

        Set<Group> result = new LinkedHashSet<Group>();
        String queryString = Form.get(request, "query");

        List<Group> allGroups = SecurityConfiguration.getGroupFactory().getAllGroups();

        // Empty, "*" and "all" do not enter this branch. Inside it, candidates are all groups
        // minus the user's own, narrowed by a case-insensitive substring match on the group name.
        if (queryString != null && !queryString.equals("") && !queryString.equals("*") && !queryString.equals("all")) {
            result.addAll(allGroups);
            result.removeAll(Arrays.asList(user.getGroups()));

            Iterator<Group> itr = result.iterator();
            while (itr.hasNext()) {
                Group group = itr.next();
                if (!StringUtils.containsIgnoreCase(group.getName(), queryString)) {
                    itr.remove();
                }
            }
        }
        else {
            result.removeAll(allGroups);
        }

        // remove groups that cannot be managed
        Iterator<Group> itr = result.iterator();
        while (itr.hasNext()) {
            Group group = itr.next();
            // Only groups that canAdministerGroup accepts are offered as candidates.
            if (canAdministerGroup(group)) {
                continue;
            }

            itr.remove();
        }

        String content = toGroupJSON(result);
        conv.close();

        response.setHeader("Cache-Control", "no-cache");

		return new ContentResponse("application/json", content);
    }

    /**
     * Produces the same shape as toUserJSON: totalRecords is the collection size, and items holds
     * GroupId, Name and CanManage for each group, with CanManage worked out per group by
     * canAdministerGroup.
     */
    protected String toGroupJSON(Collection<Group> groups) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // need to map totalRecords
        map.put("totalRecords", groups.size());

        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        for (Group group : groups) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("GroupId", group.getId());
            item.put("Name", group.getName());
            item.put("CanManage", canAdministerGroup(group));
            items.add(item);
        }
        map.put("items", items);
        Gson gson = new Gson();

        return gson.toJson(map);
    }

    /**
     * Admins may administer any group; other users only groups they belong to. The user is read
     * from the current UnitOfWork, so one must be active and carry a user when this is called.
     */
    protected boolean canAdministerGroup(Group group) {
        UBuildUser currentUser = UnitOfWork.getCurrent().getUser();
        return currentUser.isAdmin() || currentUser.hasGroup(group);
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the users list in UserTasks.
        return (new UserTasks().methodUrl("viewUsers"));
    }

    /**
     * Looks for groupId first as a request parameter, then as the conversation attribute stored by
     * an earlier call. A found group's id is written back to the conversation and, with the group
     * itself, onto the request for the page. An id that resolves to no group counts as missing, so
     * with required true it throws AttributeMissingException.
     */
    public Group getGroup(HttpServletRequest request, boolean required) throws AttributeMissingException, DynamicResponseException {
        Group result = null;
        Conversation conversation = getConversation(request);
        String groupId = Form.get(request, "groupId");
        if (groupId == null) {
            // This fallback lets later calls in the same conversation find the group without a
            // groupId parameter.
            groupId = (String) conversation.getAttribute("groupId");
        }
        if (groupId != null) {
            result = SecurityConfiguration.getGroupFactory().getGroupById(groupId);
            if (result != null) {
                conversation.setAttribute("groupId", result.getId());

                request.setAttribute("groupId", result.getId());
                request.setAttribute("group", result);
            }
        }
        if (result == null) {
            if (required) {
                throw new AttributeMissingException("group is missing");
            }
        }
        return result;
    }
}
