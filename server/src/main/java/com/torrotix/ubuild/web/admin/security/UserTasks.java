/*
 * Serves the administration web actions for build-server users: listing them, creating one in a
 * chosen authentication realm, importing users from an LDAP realm, editing name, profile and
 * groups, resetting passwords, deactivating and reactivating, and keeping per-repository user name
 * aliases. Each public action takes the servlet request and response and returns a forward or a
 * redirect. Most actions keep the user being worked on in a Conversation under "user", which
 * getUser loads and refreshes from the userId parameter. Write actions collect problems in
 * FormErrors and commit the conversation only when none were found; otherwise they forward back to
 * the form with an "errors" attribute. assertPermission guards every action, and getTrail builds
 * the breadcrumb from the same request and conversation state.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.authentication.ldap.LdapUserCreator;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.AuthenticationRealmType;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.security.UserRepoName;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.admin.security.authentication.AuthenticationRealmTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.dashboard.UserProfileTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.URLResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.log4j.Logger;

/**
 * Actions are public methods with the (request, response) signature returning a DynamicResponse;
 * methodUrl names them by their method name, so renaming one changes its URL.
 */
public class UserTasks  
        extends BaseTasks 
        implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    private static Logger log = Logger.getLogger(UserTasks.class);
    public final static String PARAM_USER_ID = "userId";
    public final static String PARAM_USER_NAME = "userNm";
    public final static String PARAM_USER_PASS = "userPswd";
    public final static String PARAM_USER_PASS_CONFIRM = "userPswdConfirm";
    public final static String PARAM_USER_PASS_OLD = "userPswdOld";
    
    /**
     * Key under which viewUserSettings stores, as a Boolean, whether the realm allows group
     * management: in the request for a saved user, in the conversation for a new one.
     */
    public final static String KEY_ALLOW_GROUP_MGMT = "keyAllowGroupMgmt";
    public final static String KEY_ALLOW_USER_MGMT = "keyAllowUserMgmt";
    
    /**
     * Builds "<class url>/<method>" and appends "?cid=<id>" only when asked and a conversation is
     * open. For example, method "viewUsers" with an open conversation whose cid is 7 gives
     * ".../viewUsers?cid=7"; with withConversation false, or no conversation, there is no query
     * string.
     */
    public String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classUrl(UserTasks.class) + "/" + method;

        Conversation conversation = Conversation.get();
        // A conversation already marked for close is left out so that links built after close() do
        // not carry the id of a conversation that is ending.
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result += "?cid=" + conversation.getCid();
        }
        return result;
    }
    
    
    /**
     * Looks up the realm through AuthenticationRealmTasks and passes the required flag on
     * unchanged.
     */
    public AuthenticationRealm getAuthenticationRealm(HttpServletRequest request, 
    		boolean required) throws DynamicResponseException, AttributeMissingException {
        return new AuthenticationRealmTasks().getAuthenticationRealm(request, required);
    }
    

    /**
     * Resolves the user in three steps: take the one cached in the conversation, replace it when
     * the request's userId names a different user, then enforce the required flag. For example,
     * with user 5 cached, userId=9 restores user 9 and caches it, while userId=5 or no userId
     * keeps the cached object without reloading it.
     */
    public UBuildUser getUser(HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {
        UBuildUser result = null;
        Conversation conversation = getOrBeginConversation(request);
        result = (UBuildUser)conversation.getAttribute("user");
        Long userId = Form.getId(request, PARAM_USER_ID);
        // Reloading only when the id differs keeps the conversation's own object, and any edits
        // made to it, across requests for the same user.
        if (userId != null && (result == null || !(userId.equals(result.getId())))) {
            try {
                result = UBuildUserFactory.getInstance().restore(userId);
            }
            catch (PersistenceException e) {
                // A failed restore becomes null, so the required check below decides between
                // throwing and returning null.
                result = null;
            }
            // Stored even when null, so a userId that cannot be restored clears any previously
            // cached user.
            conversation.setAttribute("user", result);
        }
        if (result == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "user"));
        }
        
        if (result != null) {
        	// Keeps the conversation's realm in step with the resolved user so that later realm
        	// lookups in this conversation see the user's realm.
        	conversation.setAttribute("authenticationRealm", result.getAuthenticationRealm());
        }
        
        return result;
    }

    
    /**
     * Abandons a create or edit. getUser runs before the attributes are cleared so that a userId
     * in the request is still honoured when choosing where to go next.
     */
    public DynamicResponse cancelUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        UBuildUser user = getUser(request, false);
        
        conversation.removeAttribute("userId");
        conversation.removeAttribute("user");
        conversation.close();
        
        // A user that is new or has no id was never stored, so there is no settings page to return
        // to and the list is shown instead.
        if (user != null && !user.isNew() && user.getId() != null) {
            return new RedirectResponse(methodUrl("viewUserSettings"))
                .addParam("userId", user.getId());
        }
        else {
            return new RedirectResponse(methodUrl("viewUsers"));
        }
    }

    
    /**
     * Starts the create flow and has three outcomes. With no realm given and exactly one realm
     * that allows user management, it redirects straight to editUser with that realm's id. With a
     * realm given, it forwards to editUser with the realm id as a request attribute. Otherwise it
     * shows the chooser page with the allowed realms, a list that may be empty.
     */
    public DynamicResponse newUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
    	DynamicResponse dr = null;
    	// getTrail checks edit mode to show the "NewUser" crumb while no user exists yet.
    	setEditMode(request);
    	
        Conversation conversation = getConversation(request);
        
        // clean the conversation for a new user
        conversation.removeAttribute("userId");
        // Removing the previous user and realm attributes keeps an earlier edit in the same
        // conversation from being mistaken for the new user.
        conversation.removeAttribute("user");
        conversation.removeAttribute("authenticationRealmId");
        conversation.removeAttribute("authenticationRealm");
        
        // realms that are enabled and allow user management
        List <AuthenticationRealm> realms = SecurityConfiguration.getAuthenticationRealmFactory()
            .getEnabledAuthenticationRealms();
        // Only enabled realms where SecurityHelper allows user management are offered, since
        // saveUser rejects creation in any other realm.
        List <AuthenticationRealm> allowedRealms = new ArrayList <AuthenticationRealm>();
        SecurityHelper helper = new SecurityHelper();
        for (AuthenticationRealm realm : realms) {
            if (helper.isUserManagementAllowed(realm)) {
                allowedRealms.add(realm);
            }
        }
    	
    	// Passing false lets a null realm fall through to the branches below instead of failing.
    	AuthenticationRealm realm = getAuthenticationRealm(request, false);
    	if (realm == null && allowedRealms.size() == 1) {
    	    // choose the only realm that allows editing and go straight there
        	dr = new RedirectResponse(methodUrl("editUser", false))
        	    .addParam("authenticationRealmId", allowedRealms.get(0).getId());
    	}
    	else {
    	    // edit in the chosen realm, or display the chooser list
    	    if (realm != null) {
    	        request.setAttribute("authenticationRealmId", realm.getId());
    	        dr = new ForwardResponse(methodUrl("editUser"));
    	    }
    	    else {
    	        request.setAttribute("authenticationRealmList", allowedRealms);
                dr = new ForwardResponse(jspUrl("viewUserSettings"));
    	    }
    	}
    	
    	return dr;
    }
    
    /**
     * Shows the LDAP import form, offering only realms that are enabled, allow user management and
     * use the LDAP login module.
     */
    public DynamicResponse importUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        setEditMode(request);
        getOrBeginConversation(request);
        
        // Compared for exact string equality, so any realm whose login module class name differs,
        // even slightly, is not offered for import.
        final String LDAP_AUTH_REALM = "com.torrotix.security.authentication.ldap.LdapLoginModule";
        // realms that are enabled and have class name that is LDAP
        List <AuthenticationRealm> realms = SecurityConfiguration.getAuthenticationRealmFactory()
            .getEnabledAuthenticationRealms();
        List <AuthenticationRealm> allowedRealms = new ArrayList <AuthenticationRealm>();
        SecurityHelper helper = new SecurityHelper();
        for (AuthenticationRealm realm : realms) {
            // StringUtils.equals is null-safe, so a realm with no login module class name is
            // simply left out.
            if (helper.isUserManagementAllowed(realm)
                && StringUtils.equals(realm.getLoginModuleClassName(),
                    LDAP_AUTH_REALM)) {
                allowedRealms.add(realm);
            }
        }
        
        request.setAttribute("authenticationRealmList", allowedRealms);
        
        return new ForwardResponse(jspUrl("importUser"));
    }
    
    /**
     * Validates that a realm and a user name pattern were supplied, then asks LdapUserCreator for
     * every LDAP user matching the pattern. A UBuildUser is stored for each match not already in
     * the realm. Any exception during the import is logged and reported as an error on the "user"
     * field, and the commit is skipped.
     */
    public DynamicResponse saveImportUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse dr = null; 
        setEditMode(request);
        Conversation conversation = getConversation(request);
        
        AuthenticationRealm realm = getAuthenticationRealm(request, false);
        String userPattern = Form.getString(request, "user");
        
        FormErrors errors = new FormErrors();
        if (realm == null) {
            errors.addFieldError("authenticationRealm",
                TranslateMessage.translate("AuthenticationRealmRequiredError"));
        }
        if (StringUtils.isEmpty(userPattern)) {
            errors.addFieldError("user", 
                TranslateMessage.translate("UsernamePatternRequiredError"));
        }
        
        if (errors.isEmpty()) {
            // Read once before the loop; matches are compared against it with List.contains, that
            // is by the users' equals method.
            List<SecurityUser> existingUsers = SecurityConfiguration.getUserFactory().getAllUsersInRealm(realm);
            LdapUserCreator creator = new LdapUserCreator(realm);
            
            try {
               // create a list of users available matching the pattern
               List<SecurityUser> securityUsers = creator.createUsers(userPattern);
               // create the non-exisiting users as UBuild Users
               List<SecurityUser> importedUsers = new ArrayList<SecurityUser> ();
               for (SecurityUser securityUser : securityUsers) {
                  if (!existingUsers.contains(securityUser)) {
                     UBuildUser user = new UBuildUser(securityUser); 
                     user.store();
                     importedUsers.add(securityUser);
                  }
               }
               
               // Put in the HTTP session, not the request, because the success path redirects and
               // request attributes would not survive into the next request that renders
               // importUser.
               request.getSession().setAttribute("userList", importedUsers);
               request.getSession().setAttribute("authenticationRealm", realm);
            }
            catch (Exception e) {
               String error = TranslateMessage.translate("UsersImportError");
               log.error(error, e);
               errors.addFieldError("user", error);
            }
        }
                
        if (errors.isEmpty()) {
           // Committing only when nothing failed means the import page is redirected to
           // (post-redirect-get) only after a full success.
           conversation.getUow().commit();
           dr = new RedirectResponse(methodUrl("importUser"));
            
        }
        else {
           request.setAttribute("errors", errors);
           // Forwarding keeps the request, so the errors attribute reaches the import form.
           dr = new ForwardResponse(methodUrl("importUser"));
        }
        
        return dr;
    }
    
    
    public DynamicResponse viewUsers(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Clears the selected user so the list page and its breadcrumb do not carry the previously
        // viewed user; the conversation itself stays open.
        Conversation conversation = getOrBeginConversation(request);
        conversation.removeAttribute("userId");
        conversation.removeAttribute("user");
        
        return new ForwardResponse(jspUrl("viewUsers"));
    }
    
    
    /**
     * Builds a read-only profile of a required user. It lists the user's teams sorted by name,
     * collects the roles the user holds in each team, and groups the resources of all those teams
     * by resource type. A URL for every team, role and resource goes into urlLookup, keyed by the
     * object itself, and the conversation is closed once everything is in request attributes.
     */
    public DynamicResponse viewUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        UBuildUser user = getUser(request, true);
        SecurityUser securityUser = user.getSecurityUser();
        
        Map<Object, String> urlLookup = new HashMap<Object, String>();
        List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(securityUser);
        // Sized to the number of teams because it receives one entry per team.
        Map<TeamSpace, List<Role>> teamToRoles = new HashMap<TeamSpace, List<Role>>(teams.size());
        Map<SecurityResourceType, Collection<SecurityResource>> resourcesMap =
                   new HashMap<SecurityResourceType, Collection<SecurityResource>>();
        
        // Case-insensitive name order, so "alpha" sorts before "Beta", whereas plain String order
        // would put "Beta" first.
        Collections.sort(teams, new Comparator<TeamSpace>() {
            public int compare(TeamSpace o1, TeamSpace o2) {
                return 
                      new CompareToBuilder()
                         .append(o1.getName(), o2.getName(), String.CASE_INSENSITIVE_ORDER)
                         .toComparison();
            }
            
        });
        
        for (TeamSpace team : teams) {
            teamToRoles.put(team, team.getRolesForUser(securityUser));
        }
        // teamToRoles is a HashMap, so this loop runs in no fixed order; the display order comes
        // from the sorted teamSpaceList attribute.
        for (Map.Entry<TeamSpace, List<Role>> entry : teamToRoles.entrySet()) {
            // urlLookup for each teamspace
            TeamSpace team = entry.getKey();
            urlLookup.put(team, URLResolver.resolveUrl(team));
            
            // urlLookup for each role
            for (Role r : entry.getValue()) {
                urlLookup.put(r, URLResolver.resolveUrl(r));
            }
            
            // add resources and urlLookup entries for each resource
            for (SecurityResourceType type : team.getResourceTypes()) {
                for (ResourceForTeam teamResource : team.getResourcesForResourceType(type)) {
                    SecurityResource resource = teamResource.getResource();
                    
                    Collection<SecurityResource> resList = resourcesMap.get(type);
                    // Creates the list for a resource type the first time that type appears in any
                    // team.
                    if (resList == null) {
                        resList = new ArrayList<SecurityResource>();
                        resourcesMap.put(type, resList);
                    }
                    resList.add(resource);
                    
                    urlLookup.put(resource, URLResolver.resolveUrl(resource));
                }
            }
        }
        
        request.setAttribute("user", user);
        request.setAttribute("teamSpaceList", teams);
        request.setAttribute("teamToRoles", teamToRoles);
        request.setAttribute("urlLookup", urlLookup);
        request.setAttribute("resourcesMap", resourcesMap);
        // Closed after the attributes are set; the forward still sees them because they live on
        // the request.
        conversation.close();

        return new ForwardResponse(jspUrl("viewUser"));
    }
    
    
    /**
     * For a saved user, the realm, all groups and the group-management flag go into request
     * attributes. For a new, unsaved user, the realm is required and these values are kept in the
     * conversation instead. The group list holds every group; saveUser later keeps only those in
     * the user's authorization realm.
     */
    public DynamicResponse viewUserSettings(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        
        UBuildUser user = getUser(request, false);
        if (user != null) {
            AuthenticationRealm realm = user.getAuthenticationRealm();
            request.setAttribute("authenticationRealm", realm);
            request.setAttribute("groupList", SecurityConfiguration.getGroupFactory().getAllGroups());
            request.setAttribute(KEY_ALLOW_GROUP_MGMT, new SecurityHelper().isGroupManagementAllowed(realm));
        }
        else {
            // new, unsaved user
            AuthenticationRealm realm = getAuthenticationRealm(request, true);
            // getAuthenticationRealm was called with required true, so realm is expected to be
            // present when this line runs.
            conversation.setAttribute("authenticationRealmId", realm.getId());
            conversation.setAttribute("groupList", SecurityConfiguration.getGroupFactory().getAllGroups());
            conversation.setAttribute(KEY_ALLOW_GROUP_MGMT, new SecurityHelper().isGroupManagementAllowed(realm));
        }
        
        return new ForwardResponse(jspUrl("viewUserSettings"));
    }
    
    
    public DynamicResponse editUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Reuses the settings action and page in edit mode; saveUser forwards here when validation
        // fails.
        return new ForwardResponse(methodUrl("viewUserSettings")).addAttr("mode", "edit");
    }
    
    
    /**
     * Handles both create (no user in the conversation) and update. The order is: dispatch an
     * alias add, resolve the realm and its permissions, validate name and password, check name
     * uniqueness, check LDAP existence, and only then create or change anything. Because every
     * mutation waits until errors is empty, a failed validation leaves the cached user untouched.
     */
    public DynamicResponse saveUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        // Read straight from the conversation rather than through getUser, so a userId parameter
        // is not consulted here and null means a new user.
        UBuildUser user = (UBuildUser) conversation.getAttribute("user");
        
        // The settings form's add-alias button posts to this action; it is dispatched before any
        // validation, so the other settings fields are neither checked nor saved on that click.
        if (Form.isClicked(request, "addRepoUserName")) {
            return addUserRepoName(request, response);
        }
        
        DynamicResponse dr = null;
        
        String name = Form.get(request, PARAM_USER_NAME);
        String password = Form.get(request, PARAM_USER_PASS);
        String passwordConfirm = Form.get(request, PARAM_USER_PASS_CONFIRM);
        // Set only on the creation path, when the password and its confirmation match.
        boolean changePassword = false;
        String[] strUserGroups = request.getParameterValues("userGroup");
        
        FormErrors errors = new FormErrors();
        
        // For a new user the realm must come from the request, and getAuthenticationRealm is asked
        // to require it.
        AuthenticationRealm realm = (user != null) 
                ? user.getAuthenticationRealm() 
                : getAuthenticationRealm(request, true);
        SecurityHelper securityHelper = new SecurityHelper();
        
        // check authz settings
        boolean allowsUserMgmt = securityHelper.isUserManagementAllowed(realm);
        boolean allowsPswdMgmt = securityHelper.isPasswordChangeAllowed(realm);
        securityHelper.isGroupManagementAllowed(realm);
        
        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        AuthenticationRealmFactory authenticationRealmFactory = 
            SecurityConfiguration.getAuthenticationRealmFactory();
        GroupFactory groupFactory = SecurityConfiguration.getGroupFactory();

        // validate the name, and the password when creating
        if (user != null) {
            // An existing user's name is required only when the user is deleteable and the realm
            // allows user management, the same condition under which the name is applied further
            // down.
            if (user.isDeleteable() && allowsUserMgmt) {
                if (name == null) {
                    errors.addFieldError(PARAM_USER_NAME, TranslateMessage.translate("NameIsRequiredError"));
                }
            }
        }
        else if (!allowsUserMgmt) {
            // Creation in a realm without user management is refused with the realm's name in the
            // message, and no password checks are made.
            errors.addFieldError(PARAM_USER_NAME, 
                TranslateMessage.translate("AuthenticationRealmUserCreateNotAllowedError", realm.getName()));
        }
        else {
            // isBlank rejects both "" and whitespace-only names for new users.
            if (StringUtils.isBlank(name)) {
                errors.addFieldError(PARAM_USER_NAME, TranslateMessage.translate("NameIsRequiredError"));
            }
            
            // A password is required only when the realm allows password management. For example,
            // "x" with confirmation "y" gives a mismatch error, and "x" with "x" sets
            // changePassword. Without password management, password may still be null when it
            // reaches createUser.
            if (allowsPswdMgmt) {
                if (password != null) {
                    if (!password.equals(passwordConfirm)) {
                        errors.addFieldError(PARAM_USER_PASS, 
                            TranslateMessage.translate("PasswordConfirmationDoesntMatchError"));
                    }
                    else {
                        changePassword = true;
                    }
                }
                else {
                    errors.addFieldError(PARAM_USER_PASS, 
                        TranslateMessage.translate("PasswordRequiredError"));
                }
            }
        }
        
        // check if the new name already exists
        if (name != null && (user == null || !ObjectUtil.isEqual(name, user.getName()))){
            // Runs only when a name was sent and the user is new or the name changed. The search
            // covers every realm when the server setting demands unique names across realms,
            // otherwise only this realm, and the loop stops at the first realm that has the name.
            SecurityUser existing = null;
            boolean uniqueNamesAcrossAuthRealms = ServerSettingsFactory.getInstance().restore().isUniqueNamesAcrossAllAuthRealms();
            if (uniqueNamesAcrossAuthRealms) {
                for (AuthenticationRealm authenticationRealm : authenticationRealmFactory.getAllAuthenticationRealms()) {
                    existing = userFactory.getUserByName(authenticationRealm, name);
                    if (existing != null) {
                        break;
                    }
                }
            } else {
                existing = userFactory.getUserByName(realm, name);
            }
            
            // The message prefix depends on whether this is a create or a rename, and the suffix
            // depends on whether the clashing user is enabled and on the uniqueness scope. A match
            // carrying the edited user's own id is not an error.
            if (existing != null) {
                if (user == null) {
                    String message;
                    if (!uniqueNamesAcrossAuthRealms) {
                        message = TranslateMessage.translate("UserCannotCreateWithName", name)
                                + " " + (existing.isEnabled() ?
                                       TranslateMessage.translate("UserAlreadyExistsWithNameActiveRealm") :
                                           TranslateMessage.translate("UserAlreadyExistsWithNameInactiveRealm"));
                    } else {
                        message = TranslateMessage.translate("UserCannotCreateWithName", name)
                                + " " + (existing.isEnabled() ?
                                            TranslateMessage.translate("UserAlreadyExistsWithNameActive") :
                                                TranslateMessage.translate("UserAlreadyExistsWithNameInactive"));
                    }
                    errors.addFieldError(PARAM_USER_NAME, message);
                } else if (!existing.getId().equals(user.getId())) {
                    // A rename onto a name held by a different user id is rejected.
                    String message;
                    if (!uniqueNamesAcrossAuthRealms) {
                        message = TranslateMessage.translate("UserCannotChangeNameTo", name)
                                + " " + (existing.isEnabled() ?
                                        TranslateMessage.translate("UserAlreadyExistsWithNameActiveRealm") :
                                            TranslateMessage.translate("UserAlreadyExistsWithNameInactiveRealm")); 
                    } else {
                        message = TranslateMessage.translate("UserCannotChangeNameTo", name)
                                + " " + (existing.isEnabled() ?
                                            TranslateMessage.translate("UserAlreadyExistsWithNameActive") :
                                                TranslateMessage.translate("UserAlreadyExistsWithNameInactive"));
                    }
                    errors.addFieldError(PARAM_USER_NAME, message);
                }
            }
        }
        
        // The realm type is derived from the login module class name; only LDAP realms get the
        // existence check below, which applies to updates as well as creates.
        AuthenticationRealmType realmType = 
            AuthenticationRealmType.forLoginModuleClassName(realm.getLoginModuleClassName());
        if (realmType == AuthenticationRealmType.LDAP) {
            // An LDAP realm with a non-empty "user-pattern" property rejects the name with
            // LDAPUserPatternError; otherwise existence is checked with the realm's "user-search"
            // filter.
            if (!StringUtils.isEmpty(realm.getProperty("user-pattern"))) {
                errors.addFieldError(PARAM_USER_NAME,
                        TranslateMessage.translate("LDAPUserPatternError"));
            }
            else {
                // check if the user exists within LDAP datastore
                LdapUserCreator creator = new LdapUserCreator(realm);
                String searchPattern = realm.getProperty("user-search");
                // Every "{0}" in the filter is replaced by the escaped name. For example, filter
                // "(uid={0})" with name "j*" becomes "(uid=j\2a)", so the star is matched
                // literally rather than as a wildcard.
                String search = searchPattern.replace("{0}", escapeLdapFilterValue(name));
                String baseDN = realm.getProperty("user-base");
                boolean searchSubtree = 
                    Boolean.valueOf(realm.getProperty("user-search-subtree"));
                List<String> usersFound = creator.searchForUsers(baseDN, search, searchSubtree);
                // No entry under the base DN means the user does not exist in LDAP, and the name
                // is rejected.
                if (usersFound.isEmpty()) {
                    errors.addFieldError(PARAM_USER_NAME,
                            TranslateMessage.translate("UserDoesntExistsWithinLDAPAuthenticationRealm", name));
                }
            }
        }
        
        if (errors.isEmpty()) {
            if (user == null) {
                // create the user
                if (realmType == AuthenticationRealmType.LDAP) {
                    // create the user with info from LDAP datastore
                    LdapUserCreator creator = new LdapUserCreator(realm);
                    // LDAP users get their details from the directory, only the limited profile
                    // fields of readLdapUserProfileFields, and no group assignment from the form.
                    SecurityUser securityUser = creator.createUser(name, realm);
                    user = new UBuildUser(securityUser);
                    
                    readLdapUserProfileFields(request, user, securityUser);
                }
                else {
                    SecurityUser securityUser = userFactory.createUser(realm, name, password);
                    user = new UBuildUser(securityUser);
                    readUserProfileFields(request, user, securityUser);
                    
                    //Assigning groups
                    Group group;  
                    if (strUserGroups != null) {
                        for (String strUserGroup : strUserGroups) {
                            // Unknown group ids give null and are skipped, as are groups from a
                            // different authorization realm than the user's realm, so only
                            // matching groups are added.
                            group = groupFactory.getGroupById(strUserGroup);
                            if (group != null
                                    && group.getAuthorizationRealm().equals(
                                            user.getAuthenticationRealm().getAuthorizationRealm())) {
                                user.addGroup(group);
                            }
                        }
                    }
                }
                // Only the newly built user is stored here; changes to an existing user go out
                // through the commit below.
                user.store();
            }
            else {
                // update user name and profile
                SecurityUser securityUser = user.getSecurityUser();
                
                // Profile fields are read on every update, whatever the realm's permissions.
                readUserProfileFields(request, user, securityUser);
                
                if (user.isDeleteable() && allowsUserMgmt) {
                    // Both the security user and the build user are renamed, so the two names stay
                    // the same.
                    securityUser.setName(name);
                    user.setName(name);
                }
                
                if (changePassword) {
                    new SecurityHelper().changeUserPassword(user, password);
                }
                
                //Assigning groups
                if (user.isGuest() || user.isDeleteable()) {
                   // Groups are synchronised only for guest or deleteable users. Current groups
                   // are captured before adding, so newly added groups are not removed below. For
                   // example, current {A,B} and selected {B,C} adds C and removes A. With no boxes
                   // ticked, strUserGroups is null and every current group is removed.
                   Group[] currentGroups = user.getGroups();
                   List<Group> selectedGroups = new ArrayList<Group>();
                   Group group;
                   if (strUserGroups != null) {
                       for (String strUserGroup : strUserGroups) {
                           group = groupFactory.getGroupById(strUserGroup);
                           if (group != null
                                   && group.getAuthorizationRealm().equals(
                                           user.getAuthenticationRealm().getAuthorizationRealm())) {
                               selectedGroups.add(group);
                               if (!user.hasGroup(group)) {
                                   user.addGroup(group);
                               }
                           }
                       }
                   }
                   //Delete groups
                   for (int i = 0; i < currentGroups.length; i++) {
                       if (!selectedGroups.contains(currentGroups[i])) {
                           user.removeGroup(currentGroups[i]);
                       }
                   }
                }
            }
            
            // everything is valid, commit the transaction and head to the view page
            conversation.getUow().commit();
            // Closed after the commit; the redirect carries userId so the next request reloads the
            // user through getUser.
            conversation.close();
            dr = new RedirectResponse(methodUrl("viewUserSettings"))
                .addParam("userId", user.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forwarding keeps the errors attribute and the open conversation with its cached
            // user, so the edit form can be shown again.
            dr = new ForwardResponse(methodUrl("editUser"));
        }
        
        return dr;
    }
    
    
    /**
     * Refuses to show the reset form, throwing a SecurityException, when SecurityHelper does not
     * allow changing this user's password.
     */
    public DynamicResponse beginResetPassword(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse dr = null;
        
        UBuildUser user = getUser(request, true);
        
        // refuse if the password of this user cannot be changed
        if (!new SecurityHelper().isPasswordChangeAllowed(user)) {
            throw new SecurityException(
                TranslateMessage.translate("UserPasswordRequiredPermissionsException"));
        }
        
        dr = new ForwardResponse(jspUrl("resetPassword"));
        
        return dr;
    }
    
    
    public DynamicResponse resetPassword(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse dr = null;
        
        Conversation conversation = getConversation(request);
        FormErrors errors = new FormErrors();
        
        UBuildUser user = getUser(request, true);
        
        // The permission check is repeated because the reset form can be posted without going
        // through beginResetPassword first.
        if (!new SecurityHelper().isPasswordChangeAllowed(user)) {
            throw new SecurityException(
                TranslateMessage.translate("UserPasswordRequiredPermissionsException"));
        }
        user.getSecurityUser();
        
        String password = Form.get(request, PARAM_USER_PASS);
        String passwordConfirm = Form.get(request, PARAM_USER_PASS_CONFIRM);
        
        // validate the form
        if (password == null) {
            // A missing password is reported on its own; the confirmation is compared only when a
            // password was given.
            errors.addFieldError(PARAM_USER_PASS, 
                TranslateMessage.translate("PasswordRequiredError"));
        }
        else if (!password.equals(passwordConfirm)) {
            errors.addFieldError(PARAM_USER_PASS, 
                TranslateMessage.translate("PasswordConfirmationDoesntMatchError"));
        }
        

        if (errors.isEmpty()) {
            // success, go back to the user view page
            new SecurityHelper().changeUserPassword(user, password);
            conversation.getUow().commit();
            // No userId is added, so viewUserSettings can find the user only through the
            // conversation's cached user.
            dr = new RedirectResponse(methodUrl("viewUserSettings"));
        }
        else {
            // go back to the reset password page with errors to display
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(jspUrl("resetPassword"));
        }
        
        return dr;
    }
    
    
    /**
     * Marks the required user inactive and commits. The user is removed from the conversation, and
     * the redirect to the list filters by the user's realm id, which is read before the removal.
     */
    public DynamicResponse deactivateUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        
        UBuildUser user = getUser(request, true);
        user.setInactive(true);
        
        AuthenticationRealm realm = user.getAuthenticationRealm();
        
        conversation.removeAttribute("user");
        conversation.commit();
        
        return new RedirectResponse(methodUrl("viewUsers"))
            .addParam("authenticationRealmId", realm.getId());
    }
    
    
    public DynamicResponse reactivateUser(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        
        Form.getLong(request, PARAM_USER_ID);
        
        UBuildUser user = getUser(request, true);
        user.setInactive(false);
        
        AuthenticationRealm realm = user.getAuthenticationRealm();
        
        // Unlike deactivateUser, which commits and keeps the conversation, this commits and closes
        // it in one call.
        conversation.commitAndClose();
        return new RedirectResponse(methodUrl("viewUsers"))
            .addParam("authenticationRealmId", realm.getId());
    }
    
    
    /**
     * getUser is called for its side effect: it caches the required user in the conversation for
     * the aliases page, or fails when there is none.
     */
    public DynamicResponse viewUserRepoAliases(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        getOrBeginConversation(request);
        
        getUser(request, true);
        
        return new ForwardResponse(jspUrl("viewUserRepoAliases"));
    }
    
    
    /**
     * Forwards to the viewUserRepoAliases action, not the JSP, so the required-user check runs
     * again, with edit mode and the full repository list set on the request.
     */
    public DynamicResponse addUserRepo(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        getConversation(request);
        
        getUser(request, true);
        
        request.setAttribute("mode", "edit");
        request.setAttribute("repository_list", RepositoryFactory.getInstance().restoreAll());
        return new ForwardResponse(methodUrl("viewUserRepoAliases"));
    }
    
    
    /**
     * Also reached from saveUser's add-alias button. Both checks run, so a missing or unknown
     * repository id and an empty name are reported together. On error it forwards to addUserRepo
     * so the repository list is loaded again alongside the errors.
     */
    public DynamicResponse addUserRepoName(HttpServletRequest request, HttpServletResponse response) 
            throws Exception, AttributeMissingException {
        DynamicResponse dr = null;
        Conversation conversation = getConversation(request);
        
        UBuildUser user = getUser(request, true);
        
        FormErrors errors = new FormErrors();
        
        Long repoId = Form.getId(request, "repositoryId");
        Repository repo = null;
        if (repoId != null) {
            // An id that restores nothing leaves repo null and is reported as a missing
            // repository.
            repo = RepositoryFactory.getInstance().restore(repoId);
        }
        if (repo == null) {
            errors.addFieldError("repositoryId",
                TranslateMessage.translate("RepositoryRequiredError"));
        }
        
        String name = Form.get(request, "repoUserName");
        if (name == null || name.length() <= 0) {
            errors.addFieldError("repoUserName", 
                TranslateMessage.translate("NameIsRequiredError"));
        }
        
        if (errors.isEmpty()) {
            // repo is non-null here because a null repo always adds an error.
            user.addUserRepoName(new UserRepoName(Handle.valueOf(repo), name));
            conversation.commit();
            dr = new RedirectResponse(methodUrl("viewUserRepoAliases"));
        }
        else {
            dr = new ForwardResponse(methodUrl("addUserRepo"))
                .addAttr("errors", errors);
        }
        
        return dr;
    }
    
    
    public DynamicResponse removeUserRepoName(HttpServletRequest request, HttpServletResponse response) 
            throws Exception, AttributeMissingException {
        Conversation conversation = getConversation(request);
        
        UBuildUser user = getUser(request, true);
        
        // The alias is picked by its index as sent by the form.
        Integer repoUserNameSeq = Form.getIndex(request, "repoUserNameSeq");
        user.removeUserRepoName(repoUserNameSeq);
        
        conversation.commit();
        
        return new RedirectResponse(methodUrl("viewUserRepoAliases"));
    }
    
    private void readUserProfileFields(HttpServletRequest request, UBuildUser user,
            SecurityUser securityUser) throws Exception {
        // Used for every non-LDAP creation and for every update; UserProfileTasks parses the form
        // fields.
        new UserProfileTasks().updateUserProfile(request, user, securityUser);
    }
    
    /**
     * Profile reading for users created from LDAP. The IM id comes from the directory when
     * present, and the date format, 24-hour clock, time zone and dashboard row count come from the
     * form.
     */
    private void readLdapUserProfileFields(HttpServletRequest request, UBuildUser user, 
        SecurityUser securityUser) throws Exception {
        
        // import im id from LDAP
        if (!StringUtil.isEmpty(securityUser.getImId())) {
            user.setImId(securityUser.getImId());
        }
         
        // Update (Short) Date Format (for this user only)
        String shortDateTimeFormat = Form.get(request, "shortDateFormat");
        // A missing date format clears both the format and the 24-hour preference, since the
        // preference is only read together with a format.
        if (shortDateTimeFormat == null) {
            user.setShortDateFormat(null);
            user.setUse24HourTime(null);
        }
        else {
           // Make sure Date Format is valid
           new SimpleDateFormat(shortDateTimeFormat);
           user.setShortDateFormat(shortDateTimeFormat);
           user.setUse24HourTime(Form.getBoolean(request, "use24Clock"));
        }
        
        String timeZone = Form.get(request, "timeZone");
        if (timeZone != null) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
            // unknown id is stored as GMT rather than rejected.
            user.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        Integer numRows = Form.getInteger(request, "numDashRows");
        // A missing value leaves the user's current row count as it is.
        if (numRows != null) {
            user.setNumDashRows(numRows);
        }
    }
    
    // escapes the characters that are special in an LDAP search filter value
    private static String escapeLdapFilterValue(String value) {
        // Null passes through unchanged. Each of the five special characters becomes a backslash
        // followed by two hex digits, and every other character is copied as is; for example
        // "a(b)" becomes "a\28b\29".
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': result.append("\\5c"); break;
                case '*': result.append("\\2a"); break;
                case '(': result.append("\\28"); break;
                case ')': result.append("\\29"); break;
                case '\0': result.append("\\00"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }
    

    public DynamicResponse viewUserTeamInformation(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Like viewUserRepoAliases, it ensures a conversation exists and caches the required user
        // before forwarding to the page.
        getOrBeginConversation(request);
        
        getUser(request, true);
        
        return new ForwardResponse(jspUrl("viewUserTeamInformation"));
    }


    /**
     * The realm comes from the request attribute first and otherwise from the user, and it may
     * still be null when passed to createUsersCrumbTrail. getUser here may begin a conversation
     * and cache a user as a side effect. A user crumb links to viewUser without a conversation id;
     * with no user, edit mode adds an unlinked "NewUser" crumb.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        try {
            
            // look for an authentication realm
            AuthenticationRealm realm = (AuthenticationRealm)request.getAttribute("authenticationRealm");
            UBuildUser user = getUser(request, false);
            
            if (realm == null && user != null) {
                realm = user.getAuthenticationRealm();
            }
            
            trail = BreadCrumbTrail.createUsersCrumbTrail(realm);
            
            if (user != null) {
                String url = methodUrl("viewUser", false) + "?" 
                    + PARAM_USER_ID + "=" + user.getId();
                trail.add(new BreadCrumb(user.getName(), url));
            }
            else if (isEditMode(request)) {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewUser"), ""));
            }
        }
        catch (Exception e) {
            // Failures are only logged. The method returns whatever trail was built before the
            // failure, which is null if it happened before the trail was created.
            log.warn("Error loading user for breadcrumb trail rendering", e);
        }
        
        return trail;
    }


    public void assertPermission() throws AuthorizationRuntimeException {
        // Holding either SECURITY_ADMIN or USER_MANAGE is enough to use every action.
        Authority.getInstance().assertAtLeastOnePermission(
            new UBuildAction[] {UBuildAction.SECURITY_ADMIN, UBuildAction.USER_MANAGE});
    }


    public String getConversationNotFoundUrl() {
        // Delegates to SystemTasks, so this class shares its conversation-not-found page.
        return new SystemTasks().getConversationNotFoundUrl();
    }
}
