/*
 * Handles the admin web actions for project templates: listing, viewing, creating, editing,
 * copying, activating, deactivating and deleting them, and managing their properties and build
 * pre-process settings. Across requests, state lives in a Conversation that caches the current
 * template under "projectTemplate" and the selected property under "projectTemplateProp".
 * getProjectTemplate and getProjectTemplateProperty fill and reuse that cache, so later actions in
 * the same conversation work on the same objects. Edit flows set edit mode and forward to a view
 * action, which keeps the conversation open. Save actions collect problems in FormErrors, commit
 * the unit of work only when there are none, and otherwise forward back to the edit action.
 */
package com.torrotix.ubuild.web.admin.project.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.AdminSecured;
import com.torrotix.ubuild.web.admin.clipboard.ClipboardTasks;
import com.torrotix.ubuild.web.agentpool.AgentPoolHelper;
import com.torrotix.ubuild.web.clipboard.Clipboard;
import com.torrotix.ubuild.web.clipboard.ClipboardException;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Action methods that take a request and a response return a DynamicResponse. It is either a
 * ForwardResponse to a JSP or to another action, which keeps request attributes such as "errors",
 * or a redirect that starts a fresh request.
 */
public class ProjectTemplateTasks extends AdminSecured implements SecureTask, Trailable,
    ConversationLifecycleSupport {

    private static final Logger log = Logger.getLogger(ProjectTemplateTasks.class);
    /**
     * Used by copyPropertyToClipboard as the start of a clipboard group label, followed by the
     * template name in single quotes.
     */
    public static final String CLIPBOARD_MESSAGE = TranslateMessage.translate("TemplatePropertyClipboardMessage");

    /**
     * Returns the template cached in the conversation unless the request's projectTemplateId names
     * a different one; in that case it restores that id from the factory. A failed restore counts
     * as not found. With required=true a missing template throws AttributeMissingException, and
     * with false it returns null. For example, if the conversation holds template 7 and the
     * request carries id 9, template 9 is restored; if the request carries no id, template 7 is
     * reused. Any template found is permission-checked and put back into the conversation.
     */
    public ProjectTemplate getProjectTemplate(HttpServletRequest request,
            boolean required) throws AttributeMissingException, DynamicResponseException {

        Conversation conversation = getConversation(request);
        ProjectTemplate template = (ProjectTemplate) conversation.getAttribute("projectTemplate");
        Long id = Form.getId(request, "projectTemplateId");

        // Restore only when an id was given and it differs from the cached template's id, so
        // repeated requests for the same template reuse the cached object.
        if (id != null && (template == null || !(id.equals(template.getId())))) {
            try {
                template = ProjectTemplateFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // handled below
                template = null;
            }
        }
        if (required && template == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ProjectTemplateNotFoundException"));
        }

        if (template != null) {
            // The permission check comes before caching. If assertPermission throws, the template
            // is not stored in the conversation and is not returned.
            Authority.getInstance().assertPermission(template, UBuildAction.PROJECT_TEMPLATE_VIEW);
            conversation.setAttribute("projectTemplate", template);
        }

        return template;
    }



    /**
     * Prefers the property already cached under "projectTemplateProp". Only when none is cached
     * does it use the projectTemplatePropSeq index into the template's property list, which also
     * requires the template. An index at or past the end gives null. For example, with three
     * properties, index 3 returns null, and saveProperty then treats the form as a new property. A
     * cached property wins even when the request names a different index, which is why
     * viewPropertyList removes the cache.
     */
    private ProjectTemplateProperty getProjectTemplateProperty(HttpServletRequest request)
    throws Exception {
        ProjectTemplateProperty result = null;
        Conversation conversation = getConversation(request);
        result = (ProjectTemplateProperty) conversation.getAttribute("projectTemplateProp");

        Integer propSeq = Form.getIndex(request, "projectTemplatePropSeq");
        if (result == null && propSeq != null) {
            ProjectTemplate projectTemplate = getProjectTemplate(request, true);
            List<ProjectTemplateProperty> properties = projectTemplate.getPropertyList();
            if (propSeq < properties.size()) {
                result = properties.get(propSeq);
            }
        }

        if (result != null) {
            conversation.setAttribute("projectTemplateProp", result);
        }

        return result;
    }


    /**
     * Builds the breadcrumb trail: a "Projects" crumb linking to viewList, then either the current
     * template's name linking to its view page, or an unlinked "NewTemplate" crumb when no
     * template is loaded and edit mode is on.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createTemplateCrumbTrail();

        try {
            trail.add(new BreadCrumb(TranslateMessage.translate("Projects"), methodUrl("viewList", false)));
            ProjectTemplate projectTemplate = getProjectTemplate(request, false);
            if (projectTemplate != null) {
                // For a template with id 42 this gives the viewProjectTemplate method URL followed
                // by "?projectTemplateId=42".
                String viewProjectTemplateUrl =
                    methodUrl("viewProjectTemplate", false) + "?" + "projectTemplateId" + "="
                        + projectTemplate.getId();
                trail.add(new BreadCrumb(projectTemplate.getName(), viewProjectTemplateUrl));
            }
            else if (super.isEditMode(request)) {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewTemplate"), null));
            }
        }
        catch (AttributeMissingException e) {
            // Checked exceptions from the template lookup are wrapped in RuntimeException so they
            // propagate unchecked from this method.
            throw new RuntimeException(e);
        }
        catch (DynamicResponseException e) {
            throw new RuntimeException(e);
        }

        return trail;
    }

    /**
     * Show the list of project templates.
     * @param request  The request.
     * @param response  The response.
     * @return A ForwardResponse.
     * @throws Exception if an error occurs.
     */
    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // Closes any conversation right away, dropping a template or property cached by an earlier
        // edit, so the list page starts without that state.
        Conversation conv = getOrBeginConversation(request);
        conv.close();
        return new ForwardResponse(jspUrl("viewTree"));
    }


    /**
     * Sets the template inactive, and commitAndClose persists the change and ends the
     * conversation. The showAll parameter is copied onto the redirect so the list keeps the same
     * filter after the round trip.
     */
    public DynamicResponse markProjectTemplateInactive(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);
        ProjectTemplate project = getProjectTemplate(request, true);
        project.setActive(false);
        conv.commitAndClose();

        return new RedirectResponse(methodUrl("viewList")).addParam("showAll",
                request.getParameter("showAll"));
    }

    /**
     * Mirror of markProjectTemplateInactive: sets the template active, commits, and redirects to
     * the list with showAll carried over.
     */
    public DynamicResponse markProjectTemplateActive(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);
        ProjectTemplate project = getProjectTemplate(request, true);
        project.setActive(true);
        conv.commitAndClose();

        return new RedirectResponse(methodUrl("viewList")).addParam("showAll",
                request.getParameter("showAll"));
    }


    /**
     * Deletes the template and commits, then redirects to the list. An UnableToDeleteException or
     * PersistenceRuntimeException cancels the conversation, logs the exception, and puts its
     * message under the "errors" field of a FormErrors request attribute. It then forwards instead
     * of redirecting, so the list page can show that attribute. The conversation is closed on both
     * the success and failure paths.
     */
    public DynamicResponse deleteProjectTemplate(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        ProjectTemplate project = null;
        DynamicResponse dr;
        FormErrors errors = new FormErrors();

        try {
            project = getProjectTemplate(request, true);
            project.delete();
            dr = new RedirectResponse(methodUrl("viewList", false)).addParam("showAll", request.getParameter("showAll"));
            // The commit is inside the try block, so a PersistenceRuntimeException thrown by the
            // commit itself is caught. The forward then replaces the redirect that was already
            // prepared.
            conversation.commit();
        }
        catch (UnableToDeleteException e) {
            conversation.cancel();
            log.error(e.toString());
            // The error level logs only the exception text, and the debug level adds the full
            // stack trace.
            log.debug(e,e);
            errors.addFieldError("errors", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("viewList", false));
        } catch (PersistenceRuntimeException e) {
            conversation.cancel();
            log.error(e.toString());
            log.debug(e,e);
            errors.addFieldError("errors", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("viewList", false));
        }
        conversation.close();

        return dr;
    }

    public DynamicResponse newProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // A conversation is begun here so that saveProjectTemplate, which only calls
        // getConversation, has one to use.
        getOrBeginConversation(request);
        SecurityHelper helper = new SecurityHelper();
        // Gathers the teams the user may create resources in and the roles defined for the project
        // template resource type. The form offers these as choices, and saveProjectTemplate reads
        // them back through TeamInputHelper and resourceRoleId.
        List<TeamSpace> teamList = helper.getAllTeamsForCreatingResource();
        SecurityResourceType resType = UBuildResourceType.TYPE_PROJECT_TEMPLATE.getResourceType();
        List<SecurityResourceRole> resourceRoleList =
            SecurityConfiguration.getResourceRoleFactory()
                .getAllResourceRolesForResourceType(resType);
        request.setAttribute("teamSpaceList", teamList);
        request.setAttribute("resourceRoleList", resourceRoleList);

        // Edit mode makes getTrail show the "NewTemplate" crumb while no template exists yet.
        setEditMode(request);
        return new ForwardResponse(jspUrl("newProjectTemplate"));
    }

    /**
     * Turns on edit mode and forwards to viewProjectTemplate. In edit mode that action leaves the
     * conversation open, so the template stays cached until it is saved or cancelled.
     */
    public DynamicResponse editProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        getOrBeginConversation(request);
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewProjectTemplate"));
    }

    public DynamicResponse viewProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // In read-only mode the conversation is closed after the template has been fetched. In
        // edit mode it stays open for the save that follows.
        Conversation conv = getOrBeginConversation(request);
        ProjectTemplate template = getProjectTemplate(request, true);
        if (!isEditMode(request)) {
            conv.close();
        }
        request.setAttribute("buildProcessTemplates", template.getBuildProcessTemplates());
        request.setAttribute("secondaryProcessTemplates", template.getSecondaryProcessTemplates());
        return new ForwardResponse(jspUrl("viewProjectTemplate"));
    }

    public DynamicResponse cancelProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // getConversation is used, not getOrBeginConversation, because cancelling only makes sense
        // for a conversation that is already in progress.
        Conversation conversation = getConversation(request);
        ProjectTemplate projectTemplate = getProjectTemplate(request, false);
        conversation.close();
        DynamicResponse result;
        // For an existing template, the user returns to its view page. With no template, or one
        // for which isNew() is true, the popup is closed instead.
        if (projectTemplate != null && !projectTemplate.isNew()) {
            result = new RedirectResponse(methodUrl("viewProjectTemplate", false))
                .addParam("projectTemplateId", projectTemplate.getId());
        }
        else {
            result = new ClosePopupResponse();
        }
        return result;
    }

    /**
     * Ends the conversation started by newProjectTemplate without saving anything, and closes the
     * popup.
     */
    public DynamicResponse cancelNewProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        conversation.close();
        return new ClosePopupResponse();
    }

    /**
     * Checks the name and description shared by saveProjectTemplate and saveCopiedProjectTemplate.
     * A null name is required; a name over 255 characters is too long; any other name is looked up
     * and flagged if another template already has it. Passing a null projectTemplate, as the copy
     * action does, makes any existing template with that name a conflict. Errors are only added to
     * the given FormErrors, never thrown.
     */
    public void checkCommonFields(String name, String description, ProjectTemplate projectTemplate, FormErrors errors)
    throws Exception {
        ProjectTemplate conflict = null;

        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            // The message argument is the limit and the excess, separated by "|". For example, a
            // 260-character name gives "255|5". An over-long name is never looked up in the
            // factory.
            int length = name.length() - 255;
            String input = "255|" + length;
            errors.addFieldError("name", TranslateMessage.translate("NameTooLongError", input));
        }
        else {
            conflict = ProjectTemplateFactory.getInstance().restoreForName(name);
            // The template being edited may keep its own name, because equals matches it against
            // the conflict found.
            if (conflict != null && !(conflict.equals(projectTemplate))) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }

        // The same limit-and-excess pattern as for the name: a 4005-character description gives
        // "4000|5".
        if (description != null && description.length() > 4000) {
            int length = description.length() - 4000;
            String input = "4000|" + length;
            errors.addFieldError("description", TranslateMessage.translate("DescriptionTooLongError", input));
        }
    }

    /**
     * With no template in the conversation or the request this creates one; otherwise it updates
     * the name and description of the cached one. Teams and the resource role are only read when
     * creating. On errors it forwards to newProjectTemplate or editProjectTemplate. On success it
     * stores the template and commits. New templates then redirect to editBuildPreProcess, and
     * existing ones forward to viewProjectTemplate.
     */
    public DynamicResponse saveProjectTemplate(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        ProjectTemplate projectTemplate = getProjectTemplate(request, false);
        FormErrors errors = new FormErrors();
        // The FormErrors object is on the request before validation starts, so every forward below
        // can show it.
        request.setAttribute("errors", errors);

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        checkCommonFields(name, description, projectTemplate, errors);
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;
        if (projectTemplate == null) {
            teams = TeamInputHelper.getTeams(request, errors);
            String resourceRoleId = Form.get(request, "resourceRoleId");
            // With no resourceRoleId in the form, role stays null and is passed to addResource as
            // it is.
            if (resourceRoleId != null) {
                role =
                    SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(
                        resourceRoleId);
            }
        }

        DynamicResponse result;
        boolean isNew = false;
        if (errors.isEmpty()) {
            if (projectTemplate == null) {
                projectTemplate = new ProjectTemplate(name);

                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                SecurityResource resource = projectTemplate.getSecurityResource();
                // The new template's security resource is added to each selected team except the
                // system team. That team is skipped by reference comparison (!=), not by equals.
                for (TeamSpace team : teams) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
                isNew = true;
            }
            projectTemplate.setName(name);
            projectTemplate.setDescription(description);
            projectTemplate.store();
            // The commit happens before getId() is read for the redirect parameter.
            conversation.getUow().commit();

            request.setAttribute("projectTemplate", projectTemplate);
            if (isNew) {
                // A new template goes straight on to the build pre-process settings, with its new
                // id in the request.
                result = new RedirectTopResponse(methodUrl("editBuildPreProcess"))
                    .addParam("projectTemplateId", projectTemplate.getId());
            }
            else {
                result = new ForwardResponse(methodUrl("viewProjectTemplate"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            if (projectTemplate == null) {
                result = new ForwardResponse(methodUrl("newProjectTemplate"));
            }
            else {
                result = new ForwardResponse(methodUrl("editProjectTemplate"));
            }
        }
        return result;
    }


    /**
     * Loads and permission-checks the template and keeps it in the conversation for the usage
     * page.
     */
    public DynamicResponse usageProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        getProjectTemplate(request, true);
        return new ForwardResponse(jspUrl("usageProjectTemplate"));
    }

    /**
     * Checks that the source template exists and can be viewed, caches it, and sets edit mode for
     * the copy form.
     */
    public DynamicResponse copyProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        getProjectTemplate(request, true);

        setEditMode(request);
        return new ForwardResponse(jspUrl("copyProjectTemplate"));
    }

    public DynamicResponse cancelCopyProjectTemplate(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        conversation.close();
        return new ClosePopupResponse();
    }

    /**
     * Validates the new name with a null template, so the name must not be used by any existing
     * template, the source included. On success it duplicates the source under that name, sets the
     * description from the form, stores and commits the copy, closes the conversation, and
     * redirects to the copy's view page. On errors the conversation stays open and the copy form
     * is shown again with the errors.
     */
    public DynamicResponse saveCopiedProjectTemplate(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DynamicResponse dr = null;

        Conversation conversation = getConversation(request);
        FormErrors errors = new FormErrors();
        ProjectTemplate projectTemplate = getProjectTemplate(request, true);

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        checkCommonFields(name, description, null, errors);

        if (errors.isEmpty()) {
            ProjectTemplate dupe = projectTemplate.duplicate(name);
            dupe.setDescription(description);

            dupe.store();
            conversation.getUow().commit();
            conversation.close();

            request.setAttribute("projectTemplate", dupe);
            dr =
                new RedirectTopResponse(methodUrl("viewProjectTemplate")).addParam(
                    "projectTemplateId", dupe.getId());
        }
        else {
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("copyProjectTemplate"));
        }

        return dr;
    }

    public DynamicResponse viewPropertyList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Conversation conv = getOrBeginConversation(request);

        getProjectTemplate(request, true);
        // Removing the cached property makes the next property action pick its property by index
        // again, instead of reusing one chosen earlier.
        conv.removeAttribute("projectTemplateProp");

        if (!isEditMode(request)) {
            conv.close();
        }
        return new ForwardResponse(jspUrl("viewPropertyList"));
    }

    /**
     * Same as editProperty. Whether the form creates or edits depends on whether the request
     * carries projectTemplatePropSeq when viewProperty resolves the property.
     */
    public DynamicResponse newProperty(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);

        setEditMode(request);
        return new ForwardResponse(methodUrl("viewProperty"));
    }

    /**
     * Sets edit mode and forwards to viewProperty, which resolves the property chosen by
     * projectTemplatePropSeq.
     */
    public DynamicResponse editProperty(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);

        setEditMode(request);
        return new ForwardResponse(methodUrl("viewProperty"));
    }

    public DynamicResponse viewProperty(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        // The property is resolved first. When it is chosen by index, that lookup loads the
        // template too, with required=true.
        getProjectTemplateProperty(request);
        getProjectTemplate(request, true);

        // Edit mode keeps the conversation, and with it the cached template and property, open for
        // saveProperty.
        setEditMode(request);

        // agent pools
        request.setAttribute("agentPoolList", AgentPoolFactory.getInstance().restoreAll());

        // workflows
        request.setAttribute("workflowDefList", WorkflowDefinitionFactory.getInstance().restoreAll());

        // jobs from library
        JobConfig[] usableJobs =
            JobConfigFactory.getInstance().restoreAll();
        // Only jobs that are active and not hidden are offered for properties whose value comes
        // from a job.
        ArrayList<JobConfig> libraryJobList = new ArrayList<JobConfig>();

        for (JobConfig job : usableJobs) {
            if (job.isActive() && !job.isHidden()) {
                libraryJobList.add(job);
            }
        }

        // plugins
        List<AutomationPlugin> automationPlugins = new ArrayList<AutomationPlugin>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        // Only plugins that have an automation property sheet definition are listed. pluginMap
        // maps each plugin's id, as a string, to that definition's property sheets. For example, a
        // plugin with id 12 has its sheets under the key "12".
        for (AutomationPlugin plugin : plugins) {
            if (plugin.getAutomationPropSheetDef() != null) {
                automationPlugins.add(plugin);
            }
        }

        Map<String, Set<PropSheet>> pluginMap = new HashMap<String, Set<PropSheet>>();
        for (AutomationPlugin plugin : automationPlugins) {
            PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
            String id = plugin.getId().toString();
            pluginMap.put(id, propSheetDef.getPropSheetList());
        }

        request.setAttribute("pluginTypeList", automationPlugins);
        request.setAttribute("pluginMap", pluginMap);
        request.setAttribute("libJobList", libraryJobList);
        return new ForwardResponse(jspUrl("viewProperty"));
    }

    public DynamicResponse moveProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Begins a conversation through ConversationRegistry directly instead of
        // getOrBeginConversation. commitAndClose below persists the move and ends it.
        Conversation conv = ConversationRegistry.begin(request);
        ProjectTemplate projectTemplate = getProjectTemplate(request, true);

        ProjectTemplateProperty[] properties = projectTemplate.getPropertyArray();
        Integer fromIndex = Form.getIndex(request, "projectTemplatePropSeq");
        Integer toIndex = Form.getIndex(request, "toprojectTemplatePropSeq");

        // The move only happens when the source index is within the list. The target index is
        // clamped to the valid range: with five properties, a target of 9 becomes 4 and a target
        // of -2 becomes 0. When the source index is out of range, nothing moves, but the commit
        // still runs.
        if ((0 <= fromIndex) && (fromIndex < properties.length)) {
            toIndex = Math.max(0, Math.min(toIndex, properties.length - 1));

            projectTemplate.moveProperty(fromIndex, toIndex);
        }

        conv.commitAndClose();
        return new RedirectResponse(methodUrl("viewPropertyList")).addParam(
                "projectTemplateId", projectTemplate.getId());
    }

    /**
     * Creates or updates a template property from the form. Validation depends on valueSource:
     * "job" needs a job configuration and agent filter, "scripted" checks the scripts and input
     * properties, and any other value takes a literal default value read from the field that
     * matches the interface type. With no errors it fills the property, stores the template,
     * commits, closes the conversation, and redirects to the property list. Otherwise it forwards
     * to newProperty or editProperty with the errors, and the conversation stays open.
     */
    public DynamicResponse saveProperty(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);

        ProjectTemplate projectTemplate = getProjectTemplate(request, true);
        ProjectTemplateProperty property = getProjectTemplateProperty(request);
        Integer propSeq = Form.getIndex(request, "projectTemplatePropSeq");

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        String label = Form.get(request, "label");
        Integer typeId = Form.getInteger(request, "propertyType");
        boolean isRequired = Form.getBoolean(request, "isRequired");
        String allowedValuesString = Form.get(request, "allowedValues");
        String allowedValuesScript = Form.get(request, "allowedValuesScript");
        String valueSource = Form.get(request, "valueSource");
        String valueScript = Form.get(request, "valueScript");
        String inputProps = Form.get(request, "inputProperties");
        String pluginType = Form.get(request, "pluginTypeList");
        Long jobConfigId = Form.getId(request, "jobConfigId");

        String value = null;
        boolean applyNewDefaultValue = false;
        String[] allowedValues = null;
        PropertyInterfaceTypeEnum type = null;
        AgentFilter agentFilter = null;
        JobConfig jobConfig = null;
        // A LinkedHashSet keeps the input property names in the order they were entered and drops
        // repeated names. It stays empty unless the source is scripted and names are given, and
        // that empty set is what setInputProperties receives.
        Set<String> inputPropertyNamesSet = new LinkedHashSet<String>();

        FormErrors errors = new FormErrors();
        // type stays null when no interface type is submitted, so most type checks below first
        // test type != null.
        if (typeId != null) {
            type = PropertyInterfaceTypeEnum.getEnum(typeId);
        }
        else {
            errors.addFieldError("propertyType", TranslateMessage.translate("InterfaceTypeIsRequiredError"));
        }

        // Name
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            // Property names must be unique within the template. The property being edited is
            // exempt through equals. For a new property, property is null, so by the equals
            // contract any existing property with that name is a conflict.
            ProjectTemplateProperty existingNamedProp = projectTemplate.getProperty(name);
            if ((existingNamedProp != null) && !(existingNamedProp.equals(property))) {
                errors.addFieldError("name", TranslateMessage.translate("NameUniqueProjectTemplateError"));
            }
            else if (name.length() < 1) {
                errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
            }
            else if (name.length() > 4000) {
                errors.addFieldError("name", TranslateMessage.translate("NameLengthLongError"));
            }
        }

        // Description
        if ((description != null) && (description.length() > 256)) {
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError"));
        }

        // Allowed values
        if (type != null && type.isMultiValued() && (allowedValuesString != null)) {
            allowedValues = NEW_LINE_PATTERN.split(allowedValuesString);
        }

        // Property source checking
        if ("job".equalsIgnoreCase(valueSource)) {
            agentFilter = new AgentPoolHelper().getAgentPoolFilter(request, errors,
                    "agentPoolId");

            if (jobConfigId == null) {
                errors.addFieldError("jobConfigId", TranslateMessage.translate("PropertyJobRequiredError"));
            }
            else {
                jobConfig = JobConfigFactory.getInstance().restore(jobConfigId);
                if (jobConfig == null) {
                    errors.addFieldError("jobConfigId", TranslateMessage.translate("PropertyJobNotFoundError"));
                }
            }
        }
        else if ("scripted".equalsIgnoreCase(valueSource)) {
            // Check if a value script is required (it's not required for multi-valued properties)
            if ((valueScript == null) && (type != null && (! type.isMultiValued()))) {
                errors.addFieldError("valueScript", TranslateMessage.translate("PropertyScriptRequiredError"));
            }

            // Check if input properties are valid
            if (inputProps != null) {
                // The names are split with NEW_LINE_PATTERN. If getPropertiesWithNames throws
                // IllegalArgumentException, its message becomes the field error and
                // inputProperties stays null, which skips the type checks below.
                Collections.addAll(inputPropertyNamesSet, NEW_LINE_PATTERN.split(inputProps));
                Set<ProjectTemplateProperty> inputProperties = null;
                try {
                    inputProperties = projectTemplate.getPropertiesWithNames(inputPropertyNamesSet);
                }
                catch (IllegalArgumentException e) {
                    errors.addFieldError("inputProperties", e.getMessage());
                }

                // Check input property types, augmenting the errors map as necessary.
                if (inputProperties != null) {
                    // Only checkbox, select and multi-select properties may feed a value script.
                    List<PropertyInterfaceTypeEnum> allowedInputTypes =
                        Arrays.asList(
                                new PropertyInterfaceTypeEnum[] { PropertyInterfaceTypeEnum.CHECKBOX,
                                        PropertyInterfaceTypeEnum.SELECT,
                                        PropertyInterfaceTypeEnum.MULTI_SELECT });
                    for (ProjectTemplateProperty inputProp : inputProperties) {

                        // First check if input is allowed type
                        if (!allowedInputTypes.contains(inputProp.getInterfaceType())) {
                            // The message is the translated error for the offending property, a
                            // space, and then the getName() values of the allowed types joined by
                            // ", ".
                            StringBuilder message = new StringBuilder();
                            String input = inputProp.getName() + "|" +
                                inputProp.getInterfaceType().getName();
                            message.append(TranslateMessage.translate("PropertyTypeNotAllowedError", input));

                            message.append(" ");
                            boolean isFirstType = true;
                            for (PropertyInterfaceTypeEnum inputType : allowedInputTypes) {
                                if (isFirstType) {
                                    isFirstType = false;
                                }
                                else {
                                    message.append(", ");
                                }
                                message.append(inputType.getName());

                            }
                            errors.addFieldError("inputProperties", message.toString());
                            // Should not check job execution on disallowed input types...
                            continue;
                        }

                        // Now check if this input property can be used as job input.
                        if (inputProp.isJobExecutionValue()) {
                            StringBuilder message = new StringBuilder();
                            message.append(TranslateMessage.translate("PropertyJobInputError",
                                    inputProp.getName()));
                            errors.addFieldError("inputProperties", message.toString());
                        }
                    }
                }
            }

            // Multi valued lists must have an allowed values script, single valued lists
            // aren't required to have one
            if ((type != null && type.isMultiValued())) {
                if (allowedValuesScript == null) {
                    errors.addFieldError("allowedValuesScript",
                            TranslateMessage.translate("PropertyScriptAllowedValuesRequiredError"));
                }
            }
        }
        else {
            // For a literal default value, each interface type reads its value from its own form
            // field and its own "apply new default" checkbox. The integration plugin branch reads
            // no such checkbox, so applyNewDefaultValue stays false there.
            if (type != null && type.isTextSecure()) {
                // A secure value is read from a password field and its confirmation. For an
                // existing property its current stored value is passed in, and for a new property
                // null is passed.
                value =
                    Form.getPasswordAndConfirm(request, errors, "secureValue", "valueConfirm",
                            property == null ? null : property.getPropertyValue().getValue());
                applyNewDefaultValue = Form.getBoolean(request, "applyNewSecureDefaultValue");
            }
            else if (type != null && type.isMultiSelect()) {
                value = Form.get(request, "multiSelectValue");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewMultiSelectDefaultValue");
            }
            else if (type != null && type.isCheckbox()) {
                value = Form.get(request, "checkboxValue");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewCheckboxDefaultValue");
            }
            else if (type != null && type.isTextArea()) {
                value = Form.get(request, "textAreaValue");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewTextAreaDefaultValue");
            }
            else if (type != null && type.isIntegrationPlugin()) {
                // An integration plugin property needs a non-blank plugin type. Whitespace alone
                // counts as blank because the value is trimmed first.
                if (StringUtils.trimToEmpty(pluginType).isEmpty()) {
                    errors.addFieldError("pluginList", TranslateMessage.translate("PropertyPluginSelectError"));
                }

                value = Form.get(request, "propertyGroupList");

            }
            else if (type != null && type.isAgentPool()) {

                value = Form.get(request, "agentPoolList");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewAgentPoolDefaultValue");
            }
            else {
                value = Form.get(request, "value");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewDefaultValue");
            }

            // trim the data if it is a multiselect
            if (value != null) {
                if (type != null && type.isMultiSelect()) {
                    value = trimMultiSelectValues(value.trim());
                }

                // A value that is empty after this step becomes null, so the defaulting below
                // treats it the same as a missing value.
                if (value.length() == 0) {
                    value = null;
                }
            }

            // After this step the value is never null: a checkbox defaults to "false", and every
            // other type defaults to the empty string.
            if ((type != null && type.isCheckbox()) && (value == null)) {
                value = "false";
            }
            else if (value == null) {
                value = "";
            }

            // Check if the default value is one of the allowed values
            if (value != null && value.length() > 0) {
                List<String> values = new ArrayList<String>();
                if (type != null && type.isMultiSelect()) {
                    // A multi-select default is split with COMMA_PATTERN, and each part must be
                    // one of the allowed values. With allowed values a, b, c, the default "a,c"
                    // passes but "a,d" adds an error. The check runs only for multi-valued types
                    // that have an allowed values list.
                    Collections.addAll(values, COMMA_PATTERN.split(value));
                }
                else {
                    values.add(value);
                }

                if (type != null && type.isMultiValued() && allowedValues != null) {
                    // check if all values in this multi value property are allowed
                    if (!Arrays.asList(allowedValues).containsAll(values)) {
                        errors.addFieldError("value",
                            TranslateMessage.translate("PropertyDefaultValueAllowedValueError"));
                    }
                }
            }

            // Multi valued lists must have an allowed values list, single valued lists
            // aren't required to have one
            if ((type != null && type.isMultiValued())) {
                // Under the literal source, a multi-valued type with no allowed values text gets
                // an error here.
                if (allowedValues == null) {
                    errors.addFieldError("allowedValues",
                            TranslateMessage.translate("PropertyAllowedValuesRequiredError"));
                }
            }
        }

        // Labels have the same 256-character limit as descriptions.
        if ((label != null) && (label.length() > 256)) {
            errors.addFieldError("label", TranslateMessage.translate("PropertyLabelLengthError"));
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            boolean isNew = false;

            // A new property is built with the name and type. An existing property is renamed only
            // when the submitted name differs from its current one.
            if (property == null) {
                property = new ProjectTemplateProperty(name, type);
                isNew = true;
            }
            else {
                if (!property.getName().equals(name)) {
                    property.setName(name);
                }
            }
            property.setAllowedValues(allowedValues);
            property.setDescription(description);
            property.setInputProperties(inputPropertyNamesSet);
            property.setInterfaceType(type);
            property.setJobExecutionAgentFilter(agentFilter);
            property.setJobExecutionJobConfig(jobConfig);
            property.setLabel(label);

            // The value is stored as secure exactly when the interface type is a secure text type.
            property.setPropertyValue(value, type.isTextSecure());

            property.setRequired(isRequired);
            property.setPluginType(pluginType);

            // Scripts are kept only for a scripted source. The allowed values script is kept only
            // for multi-valued types. Any other source clears both scripts, so switching a
            // property away from scripted removes them.
            if ("scripted".equalsIgnoreCase(valueSource)) {
                if ((type.isMultiValued())) {
                    property.setAllowedValuesScript(allowedValuesScript);
                }
                else {
                    property.setAllowedValuesScript(null);
                }
                property.setValueScript(valueScript);
            }
            else {
                property.setAllowedValuesScript(null);
                property.setValueScript(null);
            }

            // A new property is appended to the template. For an existing property, a ticked
            // "apply new default" checkbox also calls updateDefaultValue. A new property never
            // does.
            if (isNew) {
                projectTemplate.addProperty(property);
            }
            else if (applyNewDefaultValue) {
                property.updateDefaultValue();
            }


            projectTemplate.store();
            conversation.getUow().commit();
            conversation.close();

            // For a new property, which has no index in the request, the sequence is taken as the
            // last position. With four properties this gives 3.
            if (propSeq == null) {
                propSeq = new Integer(projectTemplate.getPropertyArray().length - 1);
            }

            result = new RedirectResponse(methodUrl("viewPropertyList", false))
                .addParam("projectTemplateId", projectTemplate.getId());
        }
        else {
            request.setAttribute("errors", errors);

            // Both targets set edit mode and forward to viewProperty. The cached property, or the
            // lack of one, decides which form comes back.
            if (property == null) {
                result = new ForwardResponse(methodUrl("newProperty"));
            }
            else {
                result = new ForwardResponse(methodUrl("editProperty"));
            }
        }

        return result;
    }

    public DynamicResponse cancelProperty(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // The template is read before cancelAndClose so its id is still available for the
        // redirect. Cancelling drops any property changes left unsaved in the conversation.
        Conversation conv = getConversation(request);
        ProjectTemplate projectTemplate = getProjectTemplate(request, true);
        conv.cancelAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList", false))
            .addParam("projectTemplateId", projectTemplate.getId());
    }

    public DynamicResponse removeProperty(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // Begins a conversation directly, resolves the property from the cache or from
        // projectTemplatePropSeq, removes it, then stores and commits in the same conversation.
        Conversation conversation = ConversationRegistry.begin(request);
        ProjectTemplate projectTemplate = getProjectTemplate(request, true);
        ProjectTemplateProperty property = getProjectTemplateProperty(request);
        projectTemplate.removeProperty(property);

        projectTemplate.store();
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList")).addParam(
                "projectTemplateId", projectTemplate.getId());
    }

    public DynamicResponse viewBuildPreProcess(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {

        // The conversation is left open, so the template stays cached for editBuildPreProcess and
        // saveBuildPreProcess.
        getOrBeginConversation(request);
        getProjectTemplate(request, true);

        // The agent pool list feeds the agent selection on the pre-process page.
        request.setAttribute("agentPoolList", AgentPoolFactory.getInstance().restoreAll());

        return new ForwardResponse(jspUrl("viewBuildPreProcess"));
    }

    public DynamicResponse editBuildPreProcess(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {

        // Sets the "mode" request attribute to "edit" directly instead of calling setEditMode. No
        // conversation is begun here; viewBuildPreProcess begins or reuses one.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewBuildPreProcess"));
    }

    /**
     * Writes each form value straight into the template's PreProcessConfig as it is read, so when
     * validation fails the cached config already holds the valid parts of the submission. Only a
     * submission without errors commits. In both cases the conversation remains open: success
     * redirects to viewBuildPreProcess, and failure forwards to editBuildPreProcess with the
     * errors.
     */
    public DynamicResponse saveBuildPreProcess(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {

        Conversation conversation = this.getConversation(request);
        ProjectTemplate template = this.getProjectTemplate(request, true);

        FormErrors errors = new FormErrors();
        request.setAttribute("errors", errors);

        PreProcessConfig config = template.getPreProcessConfig();
        boolean shouldCleanup = Form.getBoolean(request, "shouldCleanup");
        config.setShouldCleanup(shouldCleanup);

        Long preConditionScriptId = Form.getId(request, "stepPreConditionScriptId");
        // Without a precondition script id the script is cleared. A PersistenceException while
        // restoring the given id is rethrown unchecked as PersistenceRuntimeException.
        if (preConditionScriptId != null) {
            try {
                StepPreConditionScriptFactory factory = StepPreConditionScriptFactory.getInstance();
                StepPreConditionScript script = factory.restore(preConditionScriptId);
                config.setStepPreConditionScript(script);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        else {
            config.setStepPreConditionScript(null);
        }

        String [] stampValues = Form.getStringValues(request, "stampValue");
        config.setStampValues(stampValues);

        String [] labelValues = Form.getStringValues(request, "labelValue");
        config.setLabelValues(labelValues);

        AgentPoolHelper poolHelper = new AgentPoolHelper();
        AgentFilter agentFilter =
                poolHelper.getJobAgentPoolSelection(request, errors, "agentPoolId", false, false);
        // The selected filter is written to the config even when it is null.
        config.setAgentFilter(agentFilter);

        String agentProp = Form.getString(request, "property");
        // The agent comes either from a pool filter or from a property name. The property name is
        // only stored when no filter was chosen. When neither is given, an error is added under
        // agentPoolId.
        if (agentFilter == null && (agentProp != null)) {
            config.setAgentProp(agentProp);
        }
        else if (agentFilter == null && (agentProp == null)) {
            errors.addFieldError("agentPoolId", TranslateMessage.translate("BuildPreProcessAgentError"));
        }

        String quietPeriod = Form.get(request, "quietPeriodDuration");
        if (quietPeriod == null) {
            errors.addFieldError("quietPeriodDuration",
                    TranslateMessage.translate("BuildPreProcessQuietPeriodValueError"));
        }
        else {
            // Only strings that StringUtils.isNumeric accepts are range-checked, against 0 to
            // 86400. Other numbers, such as "-5" or "1.5", are refused; anything else, such as a
            // parameter expression, is stored as given. A digit string too long for a long makes
            // Long.valueOf throw NumberFormatException instead of adding a field error.
            if (StringUtils.isNumeric(quietPeriod)) {
                long quietPeriodNumeric = Long.valueOf(quietPeriod);
                if (quietPeriodNumeric >= 0 && quietPeriodNumeric <= 86400) {
                    config.setQuietPeriod(quietPeriod);
                }
                else {
                    errors.addFieldError("quietPeriodDuration",
                            TranslateMessage.translate("BuildPreProcessQuietPeriodLengthError"));
                }
            }
            else if (NumberUtils.isCreatable(quietPeriod)) {
                errors.addFieldError("quietPeriodDuration",
                        TranslateMessage.translate("BuildPreProcessQuietPeriodLengthError"));
            }
            else {
                config.setQuietPeriod(quietPeriod);
            }
        }

        String mergePeriod = Form.get(request, "mergePeriodDuration");
        if (mergePeriod == null) {
            errors.addFieldError("mergePeriodDuration",
                    TranslateMessage.translate("BuildPreProcessMergePeriodValueError"));
        }
        else {
            // The merge period follows the quiet period rule with the same 0 to 86400 range. For
            // example, "600" is stored, "90000" and "-5" add the length error, and text that is
            // not a number is stored as given.
            if (StringUtils.isNumeric(mergePeriod)) {
                long mergePeriodNumeric = Long.valueOf(mergePeriod);
                if (mergePeriodNumeric >= 0 && mergePeriodNumeric <= 86400) {
                    config.setMergePeriod(mergePeriod);
                }
                else {
                    errors.addFieldError("mergePeriodDuration",
                            TranslateMessage.translate("BuildPreProcessMergePeriodLengthError"));
                }
            }
            else if (NumberUtils.isCreatable(mergePeriod)) {
                errors.addFieldError("mergePeriodDuration",
                        TranslateMessage.translate("BuildPreProcessMergePeriodLengthError"));
            }
            else {
                config.setMergePeriod(mergePeriod);
            }
        }

        String timeout = Form.get(request, "timeoutDuration");
        if (timeout == null) {
            errors.addFieldError("timeoutDuration", TranslateMessage.translate("BuildPreProcessTimeoutValueError"));
        }
        else {
            // The timeout follows the same rule with a range of 0 to 1440. For example, "1440" is
            // stored, while "1441" or "2.5" adds the length error.
            if (StringUtils.isNumeric(timeout)) {
                long timeoutNumeric = Long.valueOf(timeout);
                if (timeoutNumeric >= 0 && timeoutNumeric <= 1440) {
                    config.setTimeout(timeout);
                }
                else {
                    errors.addFieldError("timeoutDuration",
                            TranslateMessage.translate("BuildPreProcessTimeoutLengthError"));
                }
            }
            else if (NumberUtils.isCreatable(timeout)) {
                errors.addFieldError("timeoutDuration",
                        TranslateMessage.translate("BuildPreProcessTimeoutLengthError"));
            }
            else {
                config.setTimeout(timeout);
            }
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            // The config changes were made on the cached template, so committing the conversation
            // persists them.
            conversation.commit();
            result = new RedirectResponse(methodUrl("viewBuildPreProcess"));
        }
        else {
            result = new ForwardResponse(methodUrl("editBuildPreProcess"));
        }

        return result;
    }

    /**
     * cancelAndClose discards the pre-process changes still held in the conversation. The template
     * id is read beforehand for the redirect.
     */
    public DynamicResponse cancelBuildPreProcess(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {

        Conversation conversation = this.getConversation(request);
        ProjectTemplate template = this.getProjectTemplate(request, true);
        conversation.cancelAndClose();

        return new RedirectResponse(methodUrl("viewBuildPreProcess", false))
            .addParam("projectTemplateId", template.getId());
    }

    public DynamicResponse viewTemplates(HttpServletRequest request, HttpServletResponse response) {
        // Begins or reuses a conversation and shows the templates page. Nothing is loaded into it
        // here.
        getOrBeginConversation(request);

        return new ForwardResponse(jspUrl("viewTemplates"));
    }

    /**
     * Adds the selected property to the session clipboard in the group "template-steps-" plus the
     * template id. The group label is CLIPBOARD_MESSAGE followed by the quoted template name, and
     * the entry is labelled with the property name. Copies from the same template therefore
     * collect in one group.
     */
    public DynamicResponse copyPropertyToClipboard(HttpServletRequest request, HttpServletResponse response)
    throws Exception {

        getOrBeginConversation(request);
        ProjectTemplate template = getProjectTemplate(request, true);

        ProjectTemplateProperty property = getProjectTemplateProperty(request);

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        clipboard.add("template-steps-" + template.getId(),
                CLIPBOARD_MESSAGE + " '" + template.getName() + "'",
                property,
                property.getName());

        RedirectResponse redirect = new RedirectResponse(methodUrl("viewPropertyList"));
        redirect.addParam("projectTemplateId", template.getId());
        return redirect;
    }

    /**
     * Pastes the clipboard group into the template and leaves the group on the clipboard.
     */
    public DynamicResponse pasteFromClipboard(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        return pasteFromClipboard(request, response, false);
    }

    /**
     * Pastes the clipboard group into the template, then removes the group from the clipboard.
     */
    public DynamicResponse pasteAndRemoveFromClipboard(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        return pasteFromClipboard(request, response, true);
    }

    private DynamicResponse pasteFromClipboard(HttpServletRequest request,
            HttpServletResponse response, boolean remove)
            throws Exception {

        getOrBeginConversation(request);
        ProjectTemplate template = getProjectTemplate(request, true);

        // The clipboard group to paste is named by the clipboard-param-group-name request
        // parameter.
        String groupName = request.getParameter("clipboard-param-group-name");

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        copyClipboardPropertyToTemplate(clipboard, groupName, template);

        // Save the new property
        UnitOfWork.getCurrent().commit();

        // Clear it from the clipboard if 'remove' is true
        if (remove) {
            // The group is removed only after the commit. If the commit throws, this line is not
            // reached and the clipboard keeps the group.
            clipboard.removeGroup(groupName);
        }

        RedirectResponse redirect = new RedirectResponse(methodUrl("viewPropertyList"));
        redirect.addParam("projectTemplateId", template.getId());
        return redirect;
    }

    /**
     * Creates a template property for each PropertyTemplate item in the group. Other item types
     * are skipped without any message. Items whose name the template already has are skipped with
     * an info log, so existing properties are never overwritten. Each copy takes the source's
     * type, allowed values, description, input properties, job settings, label, value and its
     * secure flag, required flag, and plugin type. The template is stored after each property is
     * added.
     */
    protected void copyClipboardPropertyToTemplate(Clipboard clipboard, String groupName, ProjectTemplate template)
        throws ClipboardException {
        for (Serializable item : clipboard.getObjectList(groupName)) {

            if (item instanceof PropertyTemplate) {
                PropertyTemplate sourceProp = (PropertyTemplate) item;

                if (template.hasProperty(sourceProp.getName())) {
                    log.info("Ignoring creation of template property from clipboard because the"
                        + " template already has a property named '" + sourceProp.getName() + "'");
                    continue;
                }

                ProjectTemplateProperty property =
                    new ProjectTemplateProperty(sourceProp.getName(),
                        sourceProp.getInterfaceType());
                property.setAllowedValues(sourceProp.getAllowedValues());
                property.setDescription(sourceProp.getDescription());
                property.setInputProperties(sourceProp.getInputProperties());
                property.setJobExecutionAgentFilter(sourceProp.getJobExecutionAgentFilter());
                property.setJobExecutionJobConfig(sourceProp.getJobExecutionJobConfig());
                property.setLabel(sourceProp.getLabel());
                property.setPropertyValue(sourceProp.getValue(), sourceProp.isSecure());
                property.setRequired(sourceProp.isRequired());
                property.setPluginType(sourceProp.getPluginType());

                // The scripts are copied only when the source's value is scripted. Otherwise they
                // are set to null, matching the rule saveProperty uses.
                if (sourceProp.isScriptedValue()) {
                    property.setAllowedValuesScript(sourceProp.getAllowedValuesScript());
                    property.setValueScript(sourceProp.getValueScript());
                }
                else {
                    property.setAllowedValuesScript(null);
                    property.setValueScript(null);
                }
                template.addProperty(property);

                // Save the new property
                template.store();
            }
        }
    }

    @Override
    public DynamicResponse cancelSecurity(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Closes the conversation without committing and returns to the template's view page.
        Conversation conversation = getConversation(request);
        ProjectTemplate project = getProjectTemplate(request, true);
        conversation.close();

        return new RedirectResponse(methodUrl("viewProjectTemplate"))
            .addParam("projectTemplateId", project.getId());
    }

    /**
     * The security actions inherited from AdminSecured act on the current template. required=true
     * makes them fail with AttributeMissingException when there is none.
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        return getProjectTemplate(request, true);
    }

    /**
     * Get the URL to redirect to if the conversation is not in the request.
     * @return The URL to redirect to if the conversation is not in the request.
     */
    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewList");
    }

}
