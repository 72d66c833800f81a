/*
 * Serves the repository admin pages: listing repositories, creating and editing them through an
 * Ajax save, viewing and deleting them, and managing each repository's trigger. The selected
 * repository and its trigger are cached in the conversation under "repo" and "repo_trigger".
 * getRepository resolves the "repositoryId" parameter against that cache and checks view
 * permission, and most handlers call it first, so a missing repository forwards to the list. Edits
 * happen inside the conversation's unit of work and are either committed or cancelled.
 * getSecuredPersistent and cancelSecurity connect the inherited RepoSecured flow to the current
 * repository.
 */
package com.torrotix.ubuild.web.admin.repository;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.repository.RepositoryTrigger;
import com.torrotix.ubuild.domain.repository.RepositoryTriggerFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Each public handler takes the servlet request and response and returns a DynamicResponse. That
 * response either forwards to a JSP named through jspUrl, redirects or forwards to another handler
 * named through methodUrl, or carries plain content back to an Ajax caller.
 */
public class RepositoryTasks
    extends RepoSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {

    private static final Logger log = Logger.getLogger(RepositoryTasks.class);

    public static final String PARAM_TRIGGER_URL = "triggerUrl";
    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";
    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";

    /**
     * Because required is true, this never returns null. When no repository can be found, it
     * throws a DynamicResponseException that forwards to viewList.
     */
    public Repository getRepository(HttpServletRequest request) throws DynamicResponseException {
        return getRepository(request, true);
    }

    /**
     * A "repositoryId" request parameter that differs from the cached repository replaces it.
     * Without that parameter, the cached one is reused. If restoring fails, the error is logged
     * and the result is null. With required false, this returns null instead of
     * forwarding to the list. The result is always written back to the conversation, so a null
     * result clears the cache.
     */
    public Repository getRepository(HttpServletRequest request, boolean required)
    throws DynamicResponseException {
        Conversation conversation = getConversation(request);
        Repository result = (Repository) conversation.getAttribute("repo");
        Long repoId = Form.getId(request, "repositoryId");

        // if the id is set and its different than the repo object
        if ((repoId != null) && ((result == null) || !repoId.equals(result.getId()))) {
            // restore the object
            try {
                // Example: with repository 5 cached and repositoryId=7, repository 7 is restored
                // and replaces it. With repositoryId=5, the cached object is kept, so any unsaved
                // changes on it stay in the conversation.
                result = RepositoryFactory.getInstance().restore(repoId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore repository", e);
                result = null;
            }
        }

        // If not found then redirect to list
        if ((result == null) && required) {
            // The forward is wrapped in an exception so callers can simply use the result, and the
            // response is produced wherever the exception is caught.
            DynamicResponse response = new ForwardResponse(methodUrl("viewList"));
            throw new DynamicResponseException(response);
        }

        // The permission check runs on every lookup, cache hits included, so a repository already
        // held in the conversation still needs REPO_VIEW each time.
        if (result != null) {
            // Make sure user has permission to view
            Authority.getInstance().assertPermission(result, UBuildAction.REPO_VIEW);
        }

        conversation.setAttribute("repo", result);
        return result;
    }

    public RepositoryTrigger getRepositoryTrigger(HttpServletRequest request)
    throws DynamicResponseException {
        Conversation conversation = getConversation(request);
        // The repository is looked up first with required true, so a missing repository forwards
        // to the list before any trigger lookup happens.
        Repository repo = getRepository(request);

        // A cached trigger is returned without comparing it to repo. The lookup by repository only
        // runs when nothing is cached yet.
        RepositoryTrigger result = (RepositoryTrigger) conversation.getAttribute("repo_trigger");
        if (result == null) {
            try {
                // A persistence failure is swallowed and leaves the result null. A null result is
                // not cached, so the next call tries the lookup again.
                result = RepositoryTriggerFactory.getInstance().restoreForRepository(repo);
            }
            catch (PersistenceException e) {
                // ignored
            }
        }

        if (result != null) {
            conversation.setAttribute("repo_trigger", result);
        }

        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createRepositoriesCrumbTrail();

        // getRepository throws when there is no repository. Swallowing that exception lets pages
        // without one still get the plain repositories trail.
        try {
            Repository repo = getRepository(request);
            if (repo != null) {
                trail = BreadCrumbTrail.createOpenRepositoriesCrumbTrail(repo);
            }
        }
        catch (DynamicResponseException e) {
            // ignore
        }

        return trail;
    }

    public DynamicResponse viewList(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        // get the list of repositories
        conversation.setAttribute("repository_list", RepositoryFactory.getInstance().restoreAll());

        conversation.close();

        return new ForwardResponse(jspUrl("viewRepositoryList"));
    }

    public DynamicResponse newRepository(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        DynamicResponse dr = null;
        getOrBeginConversation(request);

        // Without a pluginId the createRepository page is shown. With one, the viewRepository page
        // is shown for a new repository, along with the plugin, its repository property
        // definition, and the team and role lists that saveRepositoryAjax later reads back.
        UUID pluginId = Form.getUUID(request, "pluginId");

        if (pluginId != null) {
            SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance()
                    .getPluginForId(pluginId);

            // set relaying attributes
            request.setAttribute("plugin", plugin);
            request.setAttribute("propSheetDef", plugin.getRepositoryPropSheetDef());

            // security: Allow security set up at repository creation.
            List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();
            SecurityResourceType resType = null;
            List<SecurityResourceRole> resourceRoleList = null;
            // The resource type is repository, so the role list offered on the form holds only
            // roles defined for repository resources.
            resType = UBuildResourceType.TYPE_REPOSITORY.getResourceType();
            resourceRoleList = SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);
            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);
            // end security.

            dr = new ForwardResponse(jspUrl("viewRepository"));
        }
        else {
            dr = new ForwardResponse(jspUrl("createRepository"));
        }

        return dr;
    }

    public DynamicResponse viewRepository(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        getOrBeginConversation(request);

        // required is true here, so without a repository the request forwards to the list and the
        // property sheet below is never null-checked.
        Repository repository = getRepository(request);

        // The page gets both the current values (propMap) and the definition that describes how to
        // render them.
        PropSheet propSheet = repository.getPropSheet();
        request.setAttribute("propLookup", propSheet.getPropMap());
        request.setAttribute("propSheetDef", propSheet.getPropSheetDef());

        request.setAttribute("supportsTriggers", repository.supportsTrigger());

        return new ForwardResponse(jspUrl("viewRepository"));
    }

    public DynamicResponse cancelRepository(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        Repository repository = getRepository(request);

        DynamicResponse result;
        // If new then close the conversation and go back to the list
        if (repository.isNew()) {
            conversation.close();
            result = new RedirectResponse(methodUrl("viewList"));
        }
        // else we return to the view
        else {
            result = new RedirectResponse(methodUrl("viewRepository"));
        }

        return result;
    }

    public DynamicResponse doneRepository(HttpServletRequest request, HttpServletResponse response) {
        // everything has been saved so just close the conversation and go to the list view
        try {
            // getConversation throws when there is no conversation. The exception is ignored so
            // the redirect to the list still happens.
            getConversation(request).close();
        }
        catch (DynamicResponseException e) {
            // ignored
        }
        return new RedirectResponse(methodUrl("viewList"));
    }

    /**
     * Do (or finish) a creating or editing repository.
     *
     * Saves the data and redirects. Uses an Ajax request to do the save. This will allow validation
     * from the server-side.
     */
    public DynamicResponse saveRepositoryAjax(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, DynamicResponseException, com.torrotix.security.SecurityException {

        Conversation conversation = getOrBeginConversation(request);
        FormErrors errors = new FormErrors();

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        // With required false, a null here means no repositoryId was sent and none was cached.
        // That null is what switches this method into create mode.
        Repository repository = getRepository(request, false);

        // security:
        String resourceRoleId = Form.get(request, "resourceRoleId");

        // This is a possible error.  If there's a repository with the same name and it's not the current repository.
        Repository conflict = null;

        // security: teams and role are only set up when creating the resource
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;

        // Validate the name
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            // "|" separates the message parameters
            String input = "255|" + (name.length() - 255);
            // The message parameters are the limit and the overflow. For example, a 300-character
            // name gives "255|45". The duplicate-name lookup only runs for names that pass both
            // checks.
            errors.addFieldError("name",
                    TranslateMessage.translate("NameTooLongError", input));
        }
        else {
            // only assign to conflict if the name is allowed.
            conflict = RepositoryFactory.getInstance().restoreForName(name);
        }

        // Check the description size
        if ((description != null) && (description.length() > 4000)) {
            // "|" separates the message parameters
            String input = "4000|" + (description.length() - 4000);
            // For example, a 4100-character description gives "4000|100". A null description skips
            // the check entirely.
            errors.addFieldError("description",
                    TranslateMessage.translate("DescriptionTooLongError", input));
        }

        // if we are creating a new item
        if (repository == null) {

            // security: security only on create
            teams = TeamInputHelper.getTeams(request, errors);
            // get the selected security role from form data:
            if (resourceRoleId != null) {
                // When no resourceRoleId is sent, role stays null and that null is passed to each
                // team below.
                role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(resourceRoleId);
            }
            // end security.
        }

        // if there's a conflicting entry (if one exists) and name exists
        if ((conflict != null) && !conflict.equals(repository)) {
            // When editing, finding the same repository under this name is not a conflict. When
            // creating, repository is null, so any existing repository with the name is reported.
            errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
        }

        // Validation happens in two stages. The field checks above come first, then the property
        // values are read and validated below, and errors is checked again before saving.
        if (errors.isEmpty()) {
            if (repository == null) {
                // The plugin is resolved again from the request's pluginId, the same way
                // newRepository does it, because a new repository is not held in the conversation
                // yet.
                UUID pluginId = Form.getUUID(request, "pluginId");
                SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance()
                        .getPluginForId(pluginId);
                PropSheetDef propSheetDef = plugin.getRepositoryPropSheetDef();
                Map<String, String> propMap = PropSheetFormHelper.readPropertyValues(
                        request, "property:", propSheetDef, null, errors);

                repository = new Repository(plugin, name, propMap);

                PropSheetFormHelper.validatePropSheet(
                        repository.getPropSheet(), "property:", errors);

                // security:
                // Save team data after creating the resource.
                // System team is a special case that does not need permission lists
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                SecurityResource resource = repository.getSecurityResource();
                // Each selected team except the system team gets the new resource with the chosen
                // role. The comparison is by identity against the instance returned by
                // getSystemTeamSpace. If the property sheet then fails validation, these additions
                // are undone by the unit-of-work cancel at the end.
                for (TeamSpace team : teams) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
                // end security.
            }
            else {
                PropSheetFormHelper.readPropertyValues(
                    request, "property:", repository.getPropSheet(), errors);
            }

            if (errors.isEmpty()) {
                // everything validated correctly so save the data.
                repository.setName(name);
                // store is only needed for a repository that was never persisted. Changes to an
                // existing one are saved by the commit that follows.
                repository.setDescription(description);
    
                // save for new repositories
                if (repository.isNew()) {
                    repository.store();
                }
    
                // The success message is put in the session rather than the request, so it
                // survives the client-side navigation to the redirect URL.
                conversation.getUow().commit();
                request.getSession().setAttribute("saveMessage",
                        TranslateMessage.translate("SuccessfullySaved"));
                // return a redirect string to viewRepository page
                String redirectUrl = request.getContextPath() + methodUrl("viewRepository");
                // The id is added with "&" if methodUrl already produced a query string, and with
                // "?" otherwise. For repository 12 that appends "&repositoryId=12" or
                // "?repositoryId=12".
                if (redirectUrl.contains("?")) {
                    redirectUrl += "&repositoryId=" + repository.getId();
                }
                else {
                    redirectUrl += "?repositoryId=" + repository.getId();
                }
                // On success the Ajax caller gets the target URL as plain text. On failure it gets
                // the JSON field errors returned below.
                return new ContentResponse("text/plain", redirectUrl);
            }
        }
        // there were errors so cancel the transaction and report the errors back to the form
        UnitOfWork.getCurrent().cancel();
        // Both failure stages end here: field errors, and property errors found after reading the
        // plugin values.
        return new JSONFormErrorsResponse(errors);
    }

    public DynamicResponse deleteRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        // required is true, so a missing repository forwards to the list before anything is
        // deleted.
        Repository target = getRepository(request);

        // remove target from conversation so the one to delete won't be saved
        conversation.removeAttribute("repo");

        DynamicResponse result;
        try {
            target.delete();

            // A successful delete also ends the conversation, since there is no repository left to
            // show.
            conversation.commitAndClose();

            result = new RedirectResponse(methodUrl("viewList"));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);

            conversation.cancelAndClose();

            request.setAttribute("error", "Unable to delete \"" + target.getName()
                    + "\": " + e.getMessage());

            // A forward rather than a redirect keeps the "error" request attribute visible to the
            // list page.
            result = new ForwardResponse(methodUrl("viewList"));
        }

        return result;
    }

    public DynamicResponse viewRepositoryTrigger(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        Repository repository = getRepository(request);

        // set the trigger description attribute
        SourcePlugin sourcePlugin = repository.getPlugin();
        RepositoryTrigger trigger = getRepositoryTrigger(request);
        // In the plugin's description, "${triggerUrl}" is always filled in. "${triggerCode}" is
        // only replaced when a trigger exists, so without one the placeholder stays as written.
        String triggerDescription = sourcePlugin.getRepositoryTriggerDescription();
        if (triggerDescription != null) {
            triggerDescription = triggerDescription
                .replace("${triggerUrl}", UrlHelper.getRepositoryTriggerUrl());
            if (trigger != null) {
                triggerDescription = triggerDescription
                    .replace("${triggerCode}", trigger.getCode());
            }
        }
        request.setAttribute("triggerDescription", triggerDescription);

        return new ForwardResponse(jspUrl("viewRepositoryTrigger"));
    }

    public DynamicResponse createRepositoryTrigger(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Repository repository = getRepository(request);

        // Get the repository trigger
        RepositoryTrigger trigger = getRepositoryTrigger(request);
        if (trigger == null) {
            // Create and set up the repository trigger
            trigger = new RepositoryTrigger();
            // The trigger code is created from a handle to the trigger before that trigger is
            // stored. The code is stored, linked to the trigger, and then the trigger itself is
            // stored. Everything is committed in one step, and only when a new trigger was made.
            TriggerCode triggerCode = new TriggerCode(Handle.valueOf(trigger));
            triggerCode.store();
            trigger.setTriggerCode(triggerCode);
            trigger.setRepository(repository);
            trigger.store();

            conversation.getUow().commit();
        }

        // If a trigger already exists, nothing is changed and the request simply moves on to the
        // trigger page.
        return new ForwardResponse(methodUrl("viewRepositoryTrigger"));
    }

    public DynamicResponse activateRepositoryTrigger(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);
        // The result is discarded; the call is made to force the missing-repository forward and
        // the REPO_VIEW check before the trigger is touched.
        getRepository(request);

        RepositoryTrigger trigger = getRepositoryTrigger(request);

        trigger.setActive(true);
        // commit saves the flag while keeping the conversation open, so the trigger page can keep
        // using the cached repository and trigger.
        conv.commit();

        return new RedirectResponse(methodUrl("viewRepositoryTrigger"));
    }

    public DynamicResponse deactivateRepositoryTrigger(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);
        // Called for the same reason as in activateRepositoryTrigger: the missing-repository
        // forward and the permission check.
        getRepository(request);

        RepositoryTrigger trigger = getRepositoryTrigger(request);

        trigger.setActive(false);

        conv.commit();

        return new RedirectResponse(methodUrl("viewRepositoryTrigger"));
    }

    public DynamicResponse deleteRepositoryTrigger(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        getRepository(request);
        RepositoryTrigger target = getRepositoryTrigger(request);

        // remove target from conversation so the one to delete won't be saved
        conversation.removeAttribute("repo_trigger");

        DynamicResponse result;
        try {
            target.delete();

            // Unlike deleting a repository, the conversation stays open, because the user goes
            // back to the repository's trigger page.
            conversation.commit();

            result = new RedirectResponse(methodUrl("viewRepositoryTrigger"));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);

            // On failure the pending changes are cancelled and the conversation is closed. The
            // error text is then shown on the trigger page through a forward.
            conversation.cancelAndClose();

            request.setAttribute("error", TranslateMessage.translate(
                    "RepositoryDeleteTriggerError", e.getMessage()));

            result = new ForwardResponse(methodUrl("viewRepositoryTrigger"));
        }

        return result;
    }

    @Override
    public DynamicResponse cancelSecurity(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Conversation conversation = getConversation(request);
        Repository repo = getRepository(request);

        // The repository is read before the conversation is closed. Its id is passed in the
        // redirect so viewRepository can restore it into a new conversation.
        conversation.close();

        return new RedirectResponse(methodUrl("viewRepository")).addParam("repositoryId",
                repo.getId());
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // This gives the inherited RepoSecured handlers the current repository. Because required
        // is true, a missing one forwards to the list.
        return getRepository(request);
    }

    @Override
    public String getConversationNotFoundUrl() {
        // When the conversation cannot be found, the user is sent to the repository list.
        return methodUrl("viewList");
    }
}
