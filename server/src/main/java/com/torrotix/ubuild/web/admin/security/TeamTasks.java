/*
 * Serves the team administration pages. It loads the teams, users, groups, roles and resources
 * named in request parameters, puts them on the request for the JSPs, and changes team membership
 * and resource assignment. Most actions first resolve the team through getTeam, then check
 * team-level rights with assertTeamUserManagement or assertTeamResourceManagement before changing
 * anything, and save by committing the current UnitOfWork. The add actions are multi-step popups:
 * each call finds which selection is still missing and forwards to a picker, and only when all are
 * present does it make the change and redirect. The removal actions answer with a JSON object
 * built by hand, and the audit actions query the team's audit entries, paged for display or in
 * full as a CSV download.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.CSVUtil;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.auditing.AuditHelper;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResult;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResults;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.ContentDownloadResponse;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.NoSuchDestinationException;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.json.JSONUtil;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Responsible for all requests related to teams.
 */
public class TeamTasks extends BaseTasks implements SecureTask, Trailable {

    private static Logger log = Logger.getLogger(TeamTasks.class);

    /**
     * Computing this constant builds a TeamTasks instance while the class initializes, so its
     * constructor's SecurityConfiguration lookups already run when the class is first loaded.
     */
    public static String VIEW_TEAMS = new TeamTasks().methodUrl("viewTeams");

    /**
     * Page size passed to setPagination in queryAudit; exportCSV does not paginate and writes
     * every matching row.
     */
    public static final int AUDITS_PER_PAGE = 50;

    /**
     * These three factories are fetched once per instance, while roles, resources, resource roles
     * and resource types are looked up through SecurityConfiguration on each call.
     */
    TeamFactory teamFactory;
    UserFactory userFactory;
    GroupFactory groupFactory;
    
    /** A pointer to the helper class that does much of the data retrieval */
    SecurityHelper securityHelper;


    /**
     * Captures the factories and a new SecurityHelper; the lookup and permission methods below
     * rely on these fields being set.
     */
    public TeamTasks() {
        teamFactory = SecurityConfiguration.getTeamFactory();
        userFactory = SecurityConfiguration.getUserFactory();
        groupFactory = SecurityConfiguration.getGroupFactory();
        securityHelper = new SecurityHelper();
    }

    /**
     * Resolves the team from the teamSpaceId parameter and publishes it as the "teamSpace" and
     * "teamSpaceId" attributes for the JSPs. With required false, a missing parameter just returns
     * null; with required true, a null team ends in an AttributeMissingException carrying the
     * translated "ItemIsMissing" text.
     */
    public TeamSpace getTeam(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        TeamSpace team = null;
        String teamSpaceId = Form.get(request,"teamSpaceId");

        if (teamSpaceId != null) {
            team = teamFactory.getTeamById(teamSpaceId);
            
            request.setAttribute("teamSpace", team);
            request.setAttribute("teamSpaceId", team.getId());
        }

        if (team == null && required) {
            throw new AttributeMissingException(
                    TranslateMessage.translate(
                            "ItemIsMissing",
                            "teamSpace"));
        }

        return team;
    }

    /**
     * Same pattern as getTeam for the userId parameter, setting the "user" and "userId"
     * attributes.
     */
    public SecurityUser getUser(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        SecurityUser user = null;
        String userId = Form.get(request,"userId");

        if (userId != null) {
            user = userFactory.getUserById(userId);
            request.setAttribute("user", user);
            request.setAttribute("userId", user.getId());
        }

        if (user == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "user"));
        }

        return user;
    }
    
    /**
     * Reads every userId value and looks each one up in parameter order, so the list follows the
     * form's order and repeats an id that is sent twice. The attributes are rewritten on each pass
     * with the whole list and the raw id array, so their final values do not depend on the loop
     * count. With no ids, the list comes back empty unless required is true.
     */
    public List<SecurityUser> getUserList(HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {

            List<SecurityUser> userList = new ArrayList<SecurityUser>();
            String[] userIds = Form.getStringValues(request,"userId");

            if (userIds != null) {
                for (String userId : userIds) {
                    SecurityUser user = userFactory.getUserById(userId);
                    userList.add(user);
                    request.setAttribute("user", userList);
                    request.setAttribute("userId", userIds);
                }
            }
            if (userList.isEmpty() && required) {
                throw new AttributeMissingException(
                    TranslateMessage.translate("ItemIsMissing", "user"));
            }

            return userList;
        }

    /**
     * Same pattern as getTeam for the groupId parameter, setting the "group" and "groupId"
     * attributes.
     */
    public Group getGroup(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        Group group = null;
        String groupId = Form.get(request,"groupId");

        if (groupId != null) {
            group = groupFactory.getGroupById(groupId);
            request.setAttribute("group", group);
            request.setAttribute("groupId", group.getId());
        }

        if (group == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "group"));
        }

        return group;
    }

    /**
     * Multi-value version of getGroup: one lookup per groupId in parameter order, with the whole
     * list and the raw id array stored as attributes.
     */
    public List<Group> getGroupList(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        List<Group> groupList = new ArrayList<Group>();
        String[] groupIds = Form.getStringValues(request,"groupId");

        if (groupIds != null) {
            for (String groupId : groupIds) {
                Group group = groupFactory.getGroupById(groupId);
                groupList.add(group);
                request.setAttribute("group", groupList);
                request.setAttribute("groupId", groupIds);
            }
        }
        if (groupList.isEmpty() && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "group"));
        }

        return groupList;
    }

    /**
     * Looks the role up through the role factory from SecurityConfiguration, since no role factory
     * field is kept.
     */
    public Role getRole(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        Role role = null;
        String roleId = Form.get(request,"roleId");

        if (roleId != null) {
            role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            request.setAttribute("role", role);
            request.setAttribute("roleId", role.getId());
        }

        if (role == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "role"));
        }

        return role;
    }

    /**
     * Single-resource lookup by resourceId, setting the "resource" and "resourceId" attributes.
     */
    public SecurityResource getResource(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        SecurityResource resource = null;
        String resourceId = Form.get(request,"resourceId");

        if (resourceId != null) {
            resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
            request.setAttribute("resource", resource);
            request.setAttribute("resourceId", resource.getId());
        }

        if (resource == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "resource"));
        }

        return resource;
    }

    /**
     * Builds the list from every resourceId value. Unlike the user and group lists, the attributes
     * are set per element, so once the loop ends they hold only the last resource, while the
     * returned list holds all of them.
     */
    public List<SecurityResource> getResourceList(HttpServletRequest request, boolean required)
        throws AttributeMissingException, DynamicResponseException {

        List<SecurityResource> resourceList = new ArrayList<SecurityResource>();
        String[] resourceIds = Form.getStringValues(request,"resourceId");

        if (resourceIds != null) {
            for (String resourceId : resourceIds) {
                SecurityResource resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
                resourceList.add(resource);
                request.setAttribute("resource", resource);
                request.setAttribute("resourceId", resource.getId());
            }
        }
        if (resourceList.isEmpty() && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "resource"));
        }

        return resourceList;
    }

    /**
     * Looks up the resource role from resourceRoleId; addResource and removeResource call it with
     * required false, so null is an expected result there.
     */
    public SecurityResourceRole getResourceRole(HttpServletRequest request, boolean required)
    throws AttributeMissingException, DynamicResponseException {

        SecurityResourceRole resourceRole = null;
        String resourceRoleId = Form.get(request,"resourceRoleId");

        if (resourceRoleId != null) {
            resourceRole = SecurityConfiguration.getResourceRoleFactory()
                    .getResourceRoleById(resourceRoleId);
            request.setAttribute("resourceRole", resourceRole);
            request.setAttribute("resourceRoleId", resourceRole.getId());
        }

        if (resourceRole == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "resourceRole"));
        }

        return resourceRole;
    }

    /**
     * Looks up the resource type from resourceTypeId; in addResource a null result is what selects
     * the first picker step.
     */
    public SecurityResourceType getResourceType(HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {

            SecurityResourceType resourceType = null;
            String resourceTypeId = Form.get(request,"resourceTypeId");

            if (resourceTypeId != null) {
                resourceType = SecurityConfiguration.getResourceTypeFactory()
                        .getResourceTypeById(resourceTypeId);
                request.setAttribute("resourceType", resourceType);
                request.setAttribute("resourceTypeId", resourceType.getId());
            }

            if (resourceType == null && required) {
                throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "resourceType"));
            }

            return resourceType;
        }


    /**
     * Displays the edit form for the new object.
     *
     * @param request user request
     * @param response server response
     * @return a dynamic response containing jsp
     *
     * @throws Exception
     */
    public DynamicResponse newTeam(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Forwards through the editTeam method rather than straight to the JSP, so the request
        // still gets edit mode set and the team loaded if one was named.
        return new ForwardResponse(methodUrl("editTeam"));
    }

    /**
     * Displays the form that makes a new team, or renames or deletes the given one; the form sends
     * it to /rest2/team.
     *
     * @param request user request
     * @param response server response
     * @return a dynamic response containing jsp
     *
     * @throws Exception
     */
    public DynamicResponse editTeam(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loading the team is optional, so the same form serves new and existing teams;
        // setEditMode lets getTrail show the "NewTeam" crumb when no team is present.
        getTeam(request, false);
        setEditMode(request);
        return new ForwardResponse(jspUrl("editTeam"));
    }

    /**
     * View a team's users and resources.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse viewTeam(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Uses the same JSP as viewTeams; the only difference is the team attributes that getTeam
        // places on the request.
        getTeam(request, false);
        return new ForwardResponse(jspUrl("viewTeams"));
    }

    public DynamicResponse viewTeams(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return new ForwardResponse(jspUrl("viewTeams"));
    }
    
    public DynamicResponse addUserToRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Admins & users with user managment priv can manage these things
        if (!Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)
                && !Authority.getInstance().hasPermission(UBuildAction.TEAM_USER_MANAGE)) {
            // Global gate: either action anywhere is enough here, and the team-specific check
            // follows below. The required actions reach the message joined by "|".
            throw new AuthorizationRuntimeException(
                    TranslateMessage.translate("UserAddUsersToTeamException",
                    UBuildAction.SECURITY_ADMIN + "|" + UBuildAction.TEAM_USER_MANAGE));
        }
        
        DynamicResponse dr = null;
        // The team is required at every step of the popup, because all three steps work within it.
        TeamSpace team = getTeam(request, true);
        // Unlike the global check above, this requires SECURITY_ADMIN or a role in this particular
        // team that carries the user-management action.
        assertTeamUserManagement(request, team);
        // Users, groups and role are all optional, because each popup step posts only what has
        // been chosen so far.
        List<SecurityUser> users = getUserList(request, false);
        List<Group> groups = getGroupList(request, false);
        Role role = getRole(request, false);

        // A chosen role must be one the helper reports as user-manageable for this team, and this
        // is checked before any user or group is chosen.
        if ((role != null) && (!securityHelper.isUserManageableRoleForTeam(team, role))) {
            throw new AuthorizationRuntimeException(
                    TranslateMessage.translate("UserAddUserInRoleException",
                    role.getName() + "|" + team.getName()));
        }

        if (role == null) {
            // select a role for adding a user
            List<Role> roles = securityHelper.getUserManageableRolesForTeam(team);
            // Step one: no role yet, so the popup lists only the roles the helper allows for this
            // team.
            request.setAttribute("roleList", roles);

            dr = new ForwardResponse(jspUrl("addUserToRolePopup"));
        } else if (users.isEmpty() && groups.isEmpty()) {
            // select a user to add to role
            List<SecurityUser> usersForAdd = userFactory.getAllUsers();

            // remove users already in role
            usersForAdd.removeAll(userFactory.getUsersInRoleForTeam(role, team));

            // remove disabled users
            List<SecurityUser> copyList = new ArrayList<SecurityUser>();
            // Iterates a copy so that removing disabled users from usersForAdd does not modify the
            // list being iterated, which would throw ConcurrentModificationException.
            copyList.addAll(usersForAdd);

            for (SecurityUser secUser : copyList){
                if (!secUser.isEnabled()){
                    usersForAdd.remove(secUser);
                }
            }
            
            // Fetch all groups and remove those already in any role
            List<Group> groupList = groupFactory.getAllGroups();
            // Groups are excluded when they hold any role in the team, while users are excluded
            // only from the chosen role. A group that already has another role here is therefore
            // not offered.
            groupList.removeAll(groupFactory.getGroupsInAnyRoleForTeam(team));
            // Removing through the iterator filters disabled groups in place, the same aim as the
            // copy list used for users.
            for (Iterator<Group> itr=groupList.iterator(); itr.hasNext();) {
                Group g = itr.next();
                if (!g.isEnabled()) {
                    itr.remove();
                }
            }

            // Step two: both candidate lists go to the same popup as step one; the role stays
            // available through the attributes getRole set.
            request.setAttribute("userList", usersForAdd);
            request.setAttribute("groupList", groupList);

            dr = new ForwardResponse(jspUrl("addUserToRolePopup"));
        }
        else {
            // user selected
            for (SecurityUser user : users) {
                // Step three: every selected user and group is added under the one chosen role.
                // All adds share the single commit below, so an exception during any add skips the
                // commit.
                teamFactory.addUserToTeam(team, user, role);
            }
            for (Group group : groups) {
                teamFactory.addGroupToTeam(team, group, role);
            }
            UnitOfWork.getCurrent().commit();
            
            // Redirects the top-level page back to the team view, carrying the team id so the new
            // members show there.
            dr = new RedirectTopResponse(methodUrl("viewTeam"))
                .addParam("teamSpaceId", team.getId());
        }

        return dr;
    }
    
    public DynamicResponse removeUserFromRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The opening appends the outer "response" object and the start of the inner one. Each
        // branch closes the inner object after its result and message pairs, and finally closes
        // the outer one, so the JSON stays balanced whether the removal succeeds or fails.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"response\":{");
        try {
            // All three lookups are required, so a missing parameter is not thrown to the caller;
            // it becomes a failure answer through the catch below.
            TeamSpace team = getTeam(request, true);
            assertTeamUserManagement(request, team);
            Role role = getRole(request, true);
            SecurityUser user = getUser(request, true);
            
            // Removal goes through the team object rather than the team factory that addUserToRole
            // uses.
            team.removeUserFromRole(user, role);
            
            UnitOfWork.getCurrent().commit();
            
            
            JSONUtil.addJSONNameValuePair(sb, "result", "success");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", TranslateMessage.translate("UserRemovedFromRole"));
            sb.append("}");
        }
        catch (Exception e) {
            // Any exception, including authorization failures, is logged and reported as a
            // "failure" result whose message is the exception's simple class name, " - ", and its
            // message.
            log.error("Error removing user from role", e);

            JSONUtil.addJSONNameValuePair(sb, "result", "failure");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", e.getClass().getSimpleName() + " - " + e.getMessage());
            sb.append("}");
        }
        finally {
            sb.append("}");
        }

        // Marks the JSON answer as not cacheable, so a repeated call gets a fresh result.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", sb.toString());
    }

    public DynamicResponse removeGroupFromRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"response\":{");
        try {
            TeamSpace team = getTeam(request, true);
            assertTeamUserManagement(request, team);
            Role role = getRole(request, true);
            // Reads groupId straight from the request rather than through getGroup, so no group
            // attributes are set and no required check is made before the lookup.
            String groupId = request.getParameter("groupId");
            Group group = groupFactory.getGroupById(groupId);
            
            // The group's membership in the role is removed through the team, and the change is
            // saved by the commit that follows.
            team.removeGroupFromRole(group, role);
            
            UnitOfWork.getCurrent().commit();
            
            
            JSONUtil.addJSONNameValuePair(sb, "result", "success");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", TranslateMessage.translate("GroupRemovedFromRole"));
            sb.append("}");
        }
        catch (Exception e) {
            log.error("Error removing group from role", e);

            JSONUtil.addJSONNameValuePair(sb, "result", "failure");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", e.getClass().getSimpleName() + " - " + e.getMessage());
            sb.append("}");
        }
        finally {
            sb.append("}");
        }

        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", sb.toString());
    }
    
    public DynamicResponse addResource(HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynamicResponse dr = null;
        // Resource changes need the resource-management right for this team rather than the
        // user-management right that the member actions check.
        TeamSpace team = getTeam(request, true);
        assertTeamResourceManagement(request, team);
        // All three selections are optional, so the popup can advance one step at a time, as in
        // addUserToRole.
        SecurityResourceType resourceType = getResourceType(request, false);
        SecurityResourceRole role = getResourceRole(request, false);
        List<SecurityResource> resources = getResourceList(request, false);
        
        if (resourceType == null) {
            // select a resourcetype for adding a resource
            List<SecurityResourceType> resourceTypes = SecurityConfiguration.getResourceTypeFactory()
                    .getAllResourceTypes();
            // Step one: no type chosen, so the popup lists every resource type.
            request.setAttribute("resourceTypeList", resourceTypes);
            dr = new ForwardResponse(jspUrl("addResourceToTeamPopup"));
        } else if (resources.isEmpty()) {
            // Step two: a type is chosen but no resources, so the popup offers that type's
            // resources minus those already on the team.
            List<SecurityResource> resourcesForAdd = SecurityConfiguration.getResourceFactory()
            .getAllResourcesForResourceType(resourceType);
            // remove any resources already added
            List<ResourceForTeam> teamResources = team.getResourcesForResourceType(resourceType);
            for (ResourceForTeam resourceForTeam : teamResources) {
                // Each team entry wraps its resource, so removal compares the unwrapped resource
                // against the candidate list.
                resourcesForAdd.remove(resourceForTeam.getResource());
            }

            // Step two also lists the resource roles defined for the chosen type, so a role can be
            // picked along with the resources.
            List<SecurityResourceRole> resourceRoles = SecurityConfiguration.getResourceRoleFactory()
            .getAllResourceRolesForResourceType(resourceType);
            request.setAttribute("resourceList", resourcesForAdd);
            request.setAttribute("resourceRoleList", resourceRoles);
            dr = new ForwardResponse(jspUrl("addResourceToTeamPopup"));

        } else {
            // resource selected
            for (SecurityResource resource : resources) {
                // Step three: every selected resource is added under the one resource role taken
                // from the request, and all of them are saved by a single commit.
                team.addResource(role, resource);
            }
            UnitOfWork.getCurrent().commit();
            
            dr = new RedirectTopResponse(methodUrl("viewTeam"))
                    .addParam("teamSpaceId", team.getId());
        }

        return dr;
    }
    
    public DynamicResponse removeResource(HttpServletRequest request, HttpServletResponse response) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Builds the same two-level JSON shape as removeUserFromRole, with finally closing the
        // outer object.
        sb.append("{\"response\":{");
        try {
            TeamSpace team = getTeam(request, true);
            assertTeamResourceManagement(request, team);
            // The resource role is optional here while the resource is required, so the call may
            // pass a null role to removeResource.
            SecurityResourceRole role = getResourceRole(request, false);
            SecurityResource resource = getResource(request, true);
            
            
            team.removeResource(role, resource);
            
            UnitOfWork.getCurrent().commit();
            
            
            JSONUtil.addJSONNameValuePair(sb, "result", "success");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", TranslateMessage.translate("TeamResourceRemoved"));
            sb.append("}");
        }
        catch (Exception e) {
            // Failures are logged and reported in the JSON rather than thrown, so the caller
            // always gets a parseable answer.
            log.error("Error removing resource from team", e);

            JSONUtil.addJSONNameValuePair(sb, "result", "failure");
            sb.append(",");

            JSONUtil.addJSONNameValuePair(sb, "message", e.getClass().getSimpleName() + " - " + e.getMessage());
            sb.append("}");
        }
        finally {
            sb.append("}");
        }

        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", sb.toString());
    }


    /**
     * This implementation returns a breadcrumb trail for a
     * team.
     *
     * @param request servlet request
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Starts from the shared teams trail and adds at most one crumb for the current team.
        BreadCrumbTrail trail = BreadCrumbTrail.createTeamsCrumbTrail();

        try {
            TeamSpace team = getTeam(request, false);
            if (team != null) {
                // Links the crumb to the team view with teamSpaceId as a query parameter.
                String url = methodUrl("viewTeam", false) + "?"
                    + "teamSpaceId" + "=" + team.getId();
                trail.add(new BreadCrumb(team.getName(), url));
            }
            else if (isEditMode(request)) {
                // With no team but edit mode set by editTeam, a new-team crumb is added with an
                // empty URL, since there is no page yet to link to.
                trail.add(new BreadCrumb(TranslateMessage.translate("NewTeam"), ""));
            }
        }
        catch (Exception e) {
            // A failed team lookup only drops the team crumb, so the page still renders with the
            // base trail.
            log.warn("Error loading team for breadcrumb trail rendering", e);
            // nothing to do, just skip putting the team on the crumb trail
        }

        return trail;
    }

    /**
     * URL to redirect to when the conversation is not found
     */
    public String getConversationNotFoundUrl() {
        // Sends a lost conversation back to the team list, which needs no team parameter.
        return methodUrl("viewTeams");
    }
    
    /**
     * Asserts whether the logged in user has permission to perform the actions
     * that are requested.
     * @throws AuthorizationRuntimeException if the logged-in user is 
     *          not authorized to perform at least one of the actions requested.
     */
    public void assertPermission() throws AuthorizationRuntimeException {
        // to view the page, user must have either user or resource permission
        if (!Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)
            && !Authority.getInstance().hasPermission(UBuildAction.TEAM_RESOURCE_MANAGE)
            && !Authority.getInstance().hasPermission(UBuildAction.TEAM_USER_MANAGE)) {
                
                // Any one of the three actions opens the page. The operations themselves then
                // check team-level rights through assertTeamUserManagement or
                // assertTeamResourceManagement.
                throw new AuthorizationRuntimeException(
                    TranslateMessage.translate("UserManageTeamsException",
                    UBuildAction.SECURITY_ADMIN + "|" + UBuildAction.TEAM_RESOURCE_MANAGE
                    + "|" + UBuildAction.TEAM_USER_MANAGE ));
        }
    }
    
    /**
     * Checks if user has team user management assertion.
     * 
     */
    private void assertTeamUserManagement(HttpServletRequest request, TeamSpace team)
            throws AuthorizationRuntimeException {
        // A null team skips the check entirely; the callers that make changes request the team
        // with required true first.
        if (team != null) {
            // The check also records "canManageUsers" on the request as a side effect.
            boolean canManageUsers = checkTeamUserManagement(request, team);
            if (!canManageUsers) {
                throw new AuthorizationRuntimeException(
                   TranslateMessage.translate("UserTeamAccessException",
                   UBuildAction.SECURITY_ADMIN + "|" + UBuildAction.TEAM_USER_MANAGE.getName()));
            }
        }
    }
    
    /**
     * SECURITY_ADMIN grants the right outright. Otherwise the user qualifies if any role they hold
     * in this team is among the roles carrying the team user-management action. For example, a
     * user holding roles A and B in the team, where only B has the action, matches at B and the
     * loop stops there.
     */
    private boolean checkTeamUserManagement(HttpServletRequest request, TeamSpace team)
            throws AuthorizationRuntimeException {
        boolean canManageUsers = false;
        if (team != null) {
                // System admins are granted all assertions automatically
                if (!Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
                    // The current user comes from the UnitOfWork, not the request, so the check
                    // applies to whoever is signed in.
                    UBuildUser user = UnitOfWork.getCurrent().getUser();
                    //get all roles with team user management permission
                    List<Role> rolesWithTeamUserManagement = SecurityConfiguration.getRoleFactory()
                                                                .getAllRolesWithAction(UBuildAction
                                                                    .TEAM_USER_MANAGE.getSecurityAction());
                    //Check if the user has any of the roles with team user management permission
                    List<Role> userTeamRoles = team.getRolesForUser(user.getSecurityUser());
                    
                    for (Role userTeamRole : userTeamRoles) {
                        if (rolesWithTeamUserManagement.contains(userTeamRole)) {
                            canManageUsers = true;
                            break;
                        }
                    }
                }
                else {
                    canManageUsers = true;
                }
        }

        // Stored on every call, including false or a null team, so the JSPs can show or hide
        // member controls.
        request.setAttribute("canManageUsers", canManageUsers);

        return canManageUsers;
    }
    
    /**
     * Checks if user has team resource management assertion.
     * 
     */
    private void assertTeamResourceManagement(HttpServletRequest request, TeamSpace team)
            throws AuthorizationRuntimeException {
        // Null team passes without a check, as in assertTeamUserManagement.
        if (team != null) {
            boolean canManageResources = checkTeamResourceManagement(request, team);
            if (!canManageResources) {
                throw new AuthorizationRuntimeException(
                   TranslateMessage.translate("UserTeamAccessException",
                   UBuildAction.SECURITY_ADMIN + "|" + UBuildAction.TEAM_USER_MANAGE.getName()));
            }
        }
    }
    
    /**
     * Mirrors checkTeamUserManagement but matches roles carrying the team resource-management
     * action.
     */
    private boolean checkTeamResourceManagement(HttpServletRequest request, TeamSpace team)
            throws AuthorizationRuntimeException {
        boolean canManageResources = false;
        if (team != null) {
                // System admins are granted all assertions automatically
                if (!Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
                    UBuildUser user = UnitOfWork.getCurrent().getUser();
                    //get all roles with team resource management permission
                    List<Role> rolesWithTeamResourceManagement = SecurityConfiguration.getRoleFactory()
                                                                .getAllRolesWithAction(UBuildAction
                                                                .TEAM_RESOURCE_MANAGE.getSecurityAction());
                    //Check if the user has any of the roles with team resource management permission
                    List<Role> userTeamRoles = team.getRolesForUser(user.getSecurityUser());
                    
                    for (Role userTeamRole : userTeamRoles) {
                        if (rolesWithTeamResourceManagement.contains(userTeamRole)) {
                            canManageResources = true;
                            break;
                        }
                    }
                }
                else {
                    canManageResources = true;
                }
        }

        // Stored on every call, even when false, so pages can show or hide resource controls.
        request.setAttribute("canManageResources", canManageResources);

        return canManageResources;
    }
    
    /**
    *
    * @param request servlet request
    * @param response servlet response
    *
    */
   public DynamicResponse viewAudit(HttpServletRequest request,
           HttpServletResponse response) throws Exception {

    // The team is optional here; without one the page offers only the team selector.
    TeamSpace team = getTeam(request, false);
           
    request.setAttribute("teamSpaceList", SecurityConfiguration.getTeamFactory().getAllTeams());
    if (team != null) {
        // The user filter and the remaining fields appear only once a team is chosen.
        request.setAttribute("userList", SecurityConfiguration.getUserFactory().getAllUsersInTeam(team));
        request.setAttribute("showFields", true);
    }
    return new ForwardResponse(jspUrl("viewAudit"));
   }
   
   public DynamicResponse queryAudit(HttpServletRequest request, HttpServletResponse response) throws Exception {
       TeamSpace team = getTeam(request, true);
       // Either team-level right is enough to see the audit. Both checks run when the first fails,
       // which leaves both flags on the request. Without either right, the request is answered as
       // an unknown destination.
       if (!checkTeamResourceManagement(request, team)
           && !checkTeamUserManagement(request, team)) {
               throw new NoSuchDestinationException(request.getRequestURI());
       }
       
       String configObjectType = Form.get(request, "configObjectType");
       String userId = Form.get(request, "userId");
       // The parsed dates only decide whether a bound applies; the criteria below use the raw
       // yyyy-MM-dd strings.
       Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
       Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
       // The form's page value is raised by one before pagination, so an absent value, which
       // defaults to 0, asks for page 1.
       int page = Form.getInteger(request, "page", 0) + 1;

       
       AuditHelper auditHelper = new AuditHelper();
       Query query = auditHelper.createAuditQuery();
       if (userId != null) {
           query.addCriteria(CriteriaFactory.equals(query, "ACTION_USER.USER_ID", userId));
       }
       if (configObjectType != null) {
           query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_TYPE", configObjectType));
       }
       if (startDate != null) {
           String startDateString = Form.get(request, "startTime");
           // The start bound is inclusive (greater or equal), while the end bound below is
           // exclusive (less than).
           query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "ACTION_DATE.DATE_VAL",
               startDateString));
       }
       if (endDate != null) {
           String endDateString = Form.get(request, "endTime");
           query.addCriteria(CriteriaFactory.lessThan(query, "ACTION_DATE.DATE_VAL",
               endDateString));
       }
       
       // Limits the results to audit entries whose configuration object is this team.
       query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_ID", team.getId()));
    // Newest first: sorted by date, then by time within the same date.
    query.orderBy("ACTION_DATE.DATE_VAL", OrderDirection.DESC);
    query.orderBy("ACTION_TIME.TIME_VAL", OrderDirection.DESC);
    query.setPagination(AUDITS_PER_PAGE, page);
    
    AuditQueryResults queryResults = auditHelper.runQuery(query);
    request.setAttribute("queryResults", queryResults);
    request.setAttribute("configObjectType", configObjectType);
    request.setAttribute("userId", userId);
    // Echoes the raw filter strings back so the form keeps its values.
    request.setAttribute("startTime", Form.getString(request, "startTime"));
    request.setAttribute("endTime", Form.getString(request, "endTime"));
    
    // Forwards through viewAudit so the team and user lists are rebuilt around the results.
    return new ForwardResponse(methodUrl("viewAudit"));
   }
   
   public DynamicResponse exportCSV(HttpServletRequest request, HttpServletResponse response) throws Exception {
       TeamSpace team = getTeam(request, true);
       // Same access rule as queryAudit: either team-level right, or the request is answered as an
       // unknown destination.
       if (!checkTeamResourceManagement(request, team)
           && !checkTeamUserManagement(request, team)) {
               throw new NoSuchDestinationException(request.getRequestURI());
       }
       
       String configObjectType = Form.get(request, "configObjectType");
       String userId = Form.get(request, "userId");
       Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
       Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
    
       // The file name is the team name with spaces turned into underscores, followed by "_". With
       // both dates it becomes name_startdigits-enddigits_export.csv; with only a start,
       // name_startdigits_export.csv; with no dates, name_export.csv.
       String csvFileName = team.getName().replace(" ", "_") + "_";
    
       AuditHelper auditHelper = new AuditHelper();
       Query query = auditHelper.createAuditQuery();
       
       if (userId != null) {
           query.addCriteria(CriteriaFactory.equals(query, "ACTION_USER.USER_ID", userId));
       }
       
       if (configObjectType != null) {
           query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_TYPE", configObjectType));
       }
       
       if (startDate != null) {
           String startDateString = Form.get(request, "startTime");
           query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "ACTION_DATE.DATE_VAL",
               startDateString));
           // The separator depends on whether an end bound follows: "-" joins the two date parts,
           // and "_" ends the date section.
           csvFileName += startDateString.replace("-", "") + (endDate != null ? "-" : "_");
       }
       
       if (endDate != null) {
           String endDateString = Form.get(request, "endTime");
           query.addCriteria(CriteriaFactory.lessThan(query, "ACTION_DATE.DATE_VAL",
               endDateString));
           csvFileName += endDateString.replace("-", "") + "_";
       }
       
       // Same team restriction and ordering as queryAudit, but with no pagination, so every
       // matching entry is exported.
       query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_ID", team.getId()));
       query.orderBy("ACTION_DATE.DATE_VAL", OrderDirection.DESC);
       query.orderBy("ACTION_TIME.TIME_VAL", OrderDirection.DESC);
       
       AuditQueryResults queryResults = auditHelper.runQuery(query);
       
       // Header row. Each record starts with a newline instead of ending with one, so the file has
       // no trailing newline.
       StringBuilder builder = new StringBuilder("Date,User,Action,Type,Name,Description");
       for (AuditQueryResult queryResult : queryResults) {
           builder.append("\n" + CSVUtil.escapeValue(queryResult.getDateTime()) + ",");
           builder.append(CSVUtil.escapeValue(queryResult.getUserName()) + ",");
           builder.append(CSVUtil.escapeValue(queryResult.getAction()) + ",");
           builder.append(CSVUtil.escapeValue(queryResult.getObjectType()) + ",");
           builder.append(CSVUtil.escapeValue(queryResult.getObjectName()) + ",");
           
        String description = queryResult.getDescription();
        
        // For "Edit" entries, the description gets " - old >>> new" appended when either trimmed
        // value is non-empty; for example old "a" and new "b" give "desc - a >>> b".
        if (queryResult.getAction().equals("Edit")) {
            String oldValue = StringUtils.trimToEmpty(queryResult.getOldValue());
            String newValue = StringUtils.trimToEmpty(queryResult.getNewValue());
            if (!oldValue.isEmpty() || !newValue.isEmpty()) {
                description += " - " + oldValue + " >>> " + newValue;
            }
           }

           // The description is the last column, so it is written without a trailing comma.
           builder.append(CSVUtil.escapeValue(description));
       }
       
       csvFileName += "export";
       
       // Encodes the CSV text as UTF-8 bytes for the download.
       return new ContentDownloadResponse(csvFileName + ".csv",
           builder.toString().getBytes("UTF-8"));
   }
}
