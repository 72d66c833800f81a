/*
 * Handles the admin web requests for source configuration templates and their template properties,
 * keeping the template being worked on, the selected property and the chosen source plugin id in a
 * per-user conversation across requests. Almost every handler first joins or opens the
 * conversation and then resolves the template through getSourceConfigTemplate. That method
 * restores the template by request id when needed, checks view permission, caches it, and
 * publishes the property sheet definition for the pages. Creating a template runs
 * newSourceConfigTemplate, then selectSourceConfigType (which stores pluginId), then
 * editSourceConfigTemplate and saveSourceConfigTemplate, which validates through checkCommonFields
 * and commits the conversation's unit of work. The property handlers edit the template's ordered
 * property list by index, validate form input, and copy properties to and from the clipboard.
 */
package com.torrotix.ubuild.web.admin.project.source.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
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
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.AdminSecured;
import com.torrotix.ubuild.web.admin.clipboard.ClipboardTasks;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
import com.torrotix.ubuild.web.admin.project.source.SourceConfigTasks;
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
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Admin Source Task Class
 */
public class SourceConfigTemplateTasks extends AdminSecured
                              implements SecureTask, Trailable,
                                         ConversationLifecycleSupport {

    /**
     * Used for delete failures at error and debug level and for skipped clipboard pastes at info
     * level.
     */
    private static final Logger log = Logger.getLogger(SourceConfigTemplateTasks.class);

    /**
     * Translated once when the class loads; copyPropertyToClipboard puts it in front of the
     * template name to label the clipboard entry.
     */
    public static final String CLIPBOARD_MESSAGE =
        TranslateMessage.translate("TemplatePropertyClipboardMessage"); //$NON-NLS-1$

    public SourceConfigTemplateTasks() {
        super();
    }

    /**
     * Resolves the template for this request. The conversation's cached template is kept unless
     * the request carries a sourceConfigTemplateId naming a different one, which is then restored
     * from the factory; a restore failure is logged and treated as not found. With required true a
     * missing template throws AttributeMissingException, otherwise null is returned. A found
     * template passes the view permission check and is cached back into the conversation. The
     * method also sets the request attribute propSheetDef, plus propLookup when the template has a
     * source config, for the JSP.
     */
    public SourceConfigTemplate getSourceConfigTemplate(
            HttpServletRequest request,
            boolean required)
            throws AttributeMissingException, DynamicResponseException {
        Conversation conversation = getConversation(request);
        SourceConfigTemplate template = (SourceConfigTemplate)
                conversation.getAttribute("sourceConfigTemplate"); //$NON-NLS-1$

        // A null id means the request named no template, so the cached one, if any, is used as it
        // stands.
        Long id = Form.getId(request, "sourceConfigTemplateId"); //$NON-NLS-1$

        // Example: cached template id 7 with request id 9 restores template 9; request id 7 reuses
        // the cached object without calling the factory.
        if (id != null
                && (template == null || !id.equals(template.getId()))) {
            try {
                template = SourceConfigTemplateFactory.getInstance()
                    .restore(id);
            }
            catch (PersistenceException e) {
                // The persistence error is only logged at debug level; the required check below
                // turns the resulting null into the user-facing not-found error.
                log.debug(e, e);
                template = null;
            }
        }

        if (required && (template == null)) {
            throw new AttributeMissingException(
                    TranslateMessage.translate("SourceTemplateNotFoundError")); //$NON-NLS-1$
        }

        if (template != null) {
            // The check runs on every call, including when the template came from the conversation
            // cache, and before the template is stored back into the conversation.
            Authority.getInstance().assertPermission(
                template, UBuildAction.SOURCE_TEMPLATE_VIEW);

            conversation.setAttribute("sourceConfigTemplate", template); //$NON-NLS-1$
        }

        SourceConfig sourceConfig = null;
        if (template != null) {
            sourceConfig = template.getSourceConfig();
            // A template without a source config has no saved property values yet, so the form
            // definition comes from the plugin chosen earlier in the conversation;
            // selectSourceConfigType stores pluginId.
            if (sourceConfig == null) {
                UUID pluginId = (UUID) conversation.getAttribute("pluginId"); //$NON-NLS-1$
                SourcePlugin plugin = (SourcePlugin)
                        PluginFactory.getInstance().getPluginForId(pluginId);

                request.setAttribute("propSheetDef", //$NON-NLS-1$
                    plugin.getSourcePropSheetDef());
            } else {
                PropSheet sourcePropSheet =
                    sourceConfig.getPropSheet();

                // propLookup supplies the saved values and propSheetDef the field definitions the
                // page uses to render them.
                request.setAttribute("propLookup", //$NON-NLS-1$
                    sourcePropSheet.getPropMap());
                request.setAttribute("propSheetDef", //$NON-NLS-1$
                    sourcePropSheet.getPropSheetDef());
            }
        }

        return template;
    }

    /**
     * Returns the property being worked on. A property already cached in the conversation wins
     * over the request's sourceConfigTemplatePropSeq index; otherwise the index is looked up in
     * the template's property list. A found property is cached under sourceConfigTemplateProp
     * until viewPropertyList removes it.
     */
    private SourceConfigTemplateProperty getSourceConfigTemplateProperty(
            HttpServletRequest request) throws Exception {
        SourceConfigTemplateProperty result = null;
        Conversation conversation = getConversation(request);
        result = (SourceConfigTemplateProperty)
                conversation.getAttribute("sourceConfigTemplateProp"); //$NON-NLS-1$

        Integer propSeq = Form.getIndex(request, "sourceConfigTemplatePropSeq"); //$NON-NLS-1$

        // The cached property takes precedence even when the request names another index, so
        // switching to a different property depends on the cache being cleared first, as
        // viewPropertyList does.
        if (result == null && propSeq != null) {
            SourceConfigTemplate sourceConfigTemplate =
                    getSourceConfigTemplate(request, true);

            List<SourceConfigTemplateProperty> properties
                = sourceConfigTemplate.getPropertyList();
            // Example: with three properties, seq 2 selects the last one and seq 3 leaves result
            // null instead of throwing.
            if (propSeq < properties.size()) {
                result = properties.get(propSeq);
            }
        }

        if (result != null) {
            conversation.setAttribute("sourceConfigTemplateProp", result); //$NON-NLS-1$
        }

        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createTemplateCrumbTrail();
        trail.add(
                new BreadCrumb(TranslateMessage.translate("Source"), //$NON-NLS-1$
                super.methodUrl("viewList", false))); //$NON-NLS-1$

        try {
            // required is false, so a missing template only shortens the trail; the checked
            // exceptions are rethrown unchecked because getTrail declares none.
            SourceConfigTemplate sourceConfigTemplate = getSourceConfigTemplate(request, false);

            if (sourceConfigTemplate != null) {
                // Example: a template with id 12 links to the viewSourceConfigTemplate URL
                // followed by ?sourceConfigTemplateId=12.
                String viewSourceConfigTemplateUrl =
                   super.methodUrl("viewSourceConfigTemplate", false) + "?" + //$NON-NLS-1$ //$NON-NLS-2$
                   "sourceConfigTemplateId" + "=" + sourceConfigTemplate.getId();  //$NON-NLS-1$ //$NON-NLS-2$
                trail.add(
                    new BreadCrumb(
                        sourceConfigTemplate.getName(),
                        viewSourceConfigTemplateUrl
                        ));
            }
            else if (super.isEditMode(request)) {
                trail.add(
                    new BreadCrumb(
                        TranslateMessage.translate("NewSourceTemplate"), //$NON-NLS-1$
                        null));
            }
        }
        catch (AttributeMissingException e) {
            // Internal error
            throw new RuntimeException(e);
        } catch (DynamicResponseException e) {
            throw new RuntimeException(e); // Internal error
        }

        return trail;
    }

    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Clears the cached template and closes the conversation so the list page starts with no
        // editing state; the next handler that needs a template restores it from the request id.
        Conversation conversation = getOrBeginConversation(request);

        conversation.removeAttribute("sourceConfigTemplate"); //$NON-NLS-1$
        conversation.close();

        return new ForwardResponse(jspUrl("viewList")); //$NON-NLS-1$
    }

    /**
     * Delete the Source and return to view list
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse deleteSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // dr is assigned on the success path or in either catch block; any other exception
        // propagates to the caller.
        DynamicResponse dr;
        Conversation conversation = getOrBeginConversation(request);

        SourceConfigTemplate sourceConfigTemplate = null;

        try {
            sourceConfigTemplate = getSourceConfigTemplate(request, true);
            // The delete stays pending until the conversation's unit of work commits on the next
            // line.
            sourceConfigTemplate.delete();
            conversation.getUow().commit();

            dr = new RedirectResponse(methodUrl("viewList")); //$NON-NLS-1$
        }
        catch (UnableToDeleteException e) {
            // Cancelling the conversation drops its pending work before the failure is reported.
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            // The message arguments are the name and the error text joined by a bar; example:
            // template Main failing with "in use" gives Main|in use. The null guard covers a
            // failure raised before the template variable was assigned.
            String input =
                (sourceConfigTemplate == null
                ? "" //$NON-NLS-1$
                : (sourceConfigTemplate.getName())) + "|" + e.getMessage(); //$NON-NLS-1$
            // The message travels as a session attribute on the redirect so the list page can show
            // it.
            dr = new RedirectResponse(methodUrl("viewList")) //$NON-NLS-1$
            .addSessionAttr("message", //$NON-NLS-1$
                TranslateMessage.translate("SourceConfigDeleteError", //$NON-NLS-1$
                    input));
        }
        catch (PersistenceRuntimeException e) {
            // Handled the same way as UnableToDeleteException, so either failure returns the user
            // to the list with the same translated error.
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            String input =
                (sourceConfigTemplate == null
                ? "" //$NON-NLS-1$
                : (sourceConfigTemplate.getName())) + "|" + e.getMessage(); //$NON-NLS-1$
            dr = new RedirectResponse(methodUrl("viewList")) //$NON-NLS-1$
            .addSessionAttr("message", //$NON-NLS-1$
                TranslateMessage.translate("SourceConfigDeleteError", //$NON-NLS-1$
                        input));
        }

        return dr;
    }

    /**
     * Create a new Source
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse newSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Only the conversation is opened here; no template object exists until
        // saveSourceConfigTemplate runs.
        getOrBeginConversation(request);

        // Filters the latest plugins down to source plugins so the type selector offers only
        // those.
        List<SourcePlugin> sourcePlugins = new ArrayList<SourcePlugin>();

        List<Plugin> plugins = PluginFactory.getInstance().getLatestPlugins();
        for (Plugin plugin : plugins) {
            if (plugin instanceof SourcePlugin) {
                sourcePlugins.add((SourcePlugin) plugin);
            }
        }
        request.setAttribute("pluginList", sourcePlugins); //$NON-NLS-1$

        // Edit mode makes getTrail show the new-template placeholder crumb.
        setEditMode(request);

        return new ForwardResponse(jspUrl("sourceConfigTypeSelector")); //$NON-NLS-1$
    }

    public DynamicResponse selectSourceConfigType(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Validates the chosen plugin id. A missing or unknown id forwards back to
        // newSourceConfigTemplate with a field error so the selector is shown again; a valid one
        // is kept in the conversation for the later edit and save steps.
        DynamicResponse dr = null;
        Conversation conversation = getOrBeginConversation(request);

        UUID pluginId = Form.getUUID(request, "pluginId"); //$NON-NLS-1$
        if (pluginId == null) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("pluginId", //$NON-NLS-1$
                TranslateMessage.translate("SourceConfigTypeError")); //$NON-NLS-1$
            request.setAttribute("errors", errors); //$NON-NLS-1$
            // A forward keeps the errors request attribute available to the selector page.
            dr = new ForwardResponse(methodUrl("newSourceConfigTemplate")); //$NON-NLS-1$
        } else {
            SourcePlugin sourcePlugin =
                (SourcePlugin) PluginFactory.getInstance()
                    .getPluginForId(pluginId);
            // Null when no plugin is registered under the given id.
            if (sourcePlugin == null) {
                FormErrors errors = new FormErrors();
                errors.addFieldError("pluginId", //$NON-NLS-1$
                    TranslateMessage.translate("SourceConfigTypeNotFoundError")); //$NON-NLS-1$
                request.setAttribute("errors", errors); //$NON-NLS-1$
                dr = new ForwardResponse(methodUrl("newSourceConfigTemplate")); //$NON-NLS-1$
            } else {
                request.setAttribute("plugin", sourcePlugin); //$NON-NLS-1$

                // Hold on to the plugin id for the following requests of this conversation
                conversation.setAttribute("pluginId", sourcePlugin.getId()); //$NON-NLS-1$

                dr = new ForwardResponse(methodUrl("editSourceConfigTemplate")); //$NON-NLS-1$
            }
        }

        return dr;
    }

    /**
     * Show where the Source Template is used
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse usageSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // required is true, so an unknown id fails before the usage page renders; the call also
        // caches the template and sets its property sheet attributes.
        getOrBeginConversation(request);

        getSourceConfigTemplate(request, true);

        return new ForwardResponse(jspUrl("usageSourceConfigTemplate")); //$NON-NLS-1$
    }

    /**
     * Bring up the copy Source Config Template dialog.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse copySourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Loads the template into the conversation so saveCopiedSourceConfigTemplate can duplicate
        // it on the dialog's next request.
        getOrBeginConversation(request);

        getSourceConfigTemplate(request, true);

        return new ForwardResponse(jspUrl("copySourceConfigTemplate")); //$NON-NLS-1$
    }

    public DynamicResponse cancelCopySourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Closes the conversation opened for the copy dialog and only closes the popup; nothing is
        // stored.
        Conversation conversation = getConversation(request);
        conversation.close();

        return new ClosePopupResponse();
    }

    public DynamicResponse saveCopiedSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Duplicates the conversation's template under a new name after validating the name and
        // description with the same rules as a new template.
        DynamicResponse dr = null;
        Conversation conversation = getConversation(request);

        FormErrors errors = new FormErrors();

        SourceConfigTemplate sourceConfigTemplate = getSourceConfigTemplate(request, true);

        String name = Form.get(request, "name"); //$NON-NLS-1$
        String description = Form.get(request, "description"); //$NON-NLS-1$

        // Passing null as the current template means any existing template with this name,
        // including the one being copied, is reported as in use.
        checkCommonFields(name, description, null, errors);

        if (errors.isEmpty()) {
            // The description typed in the dialog replaces whatever duplicate carried over, on
            // both the template and its source config.
            SourceConfigTemplate dupe = sourceConfigTemplate.duplicate(name);

            dupe.setDescription(description);
            // Set the description to be that typed in the name dialog
            dupe.getSourceConfig().setDescription(description);

            // Stored and committed before the redirect so the copy has an id for the view page;
            // closing ends the copy conversation.
            dupe.store();
            conversation.getUow().commit();
            conversation.close();

            request.setAttribute("sourceConfigTemplate", dupe); //$NON-NLS-1$
            dr = new RedirectTopResponse(methodUrl("viewSourceConfigTemplate")) //$NON-NLS-1$
                    .addParam("sourceConfigTemplateId", dupe.getId()); //$NON-NLS-1$
        } else {
            // On errors the copy dialog is shown again with the field errors, and the conversation
            // stays open for another attempt.
            request.setAttribute("errors", errors); //$NON-NLS-1$
            dr = new ForwardResponse(methodUrl("copySourceConfigTemplate")); //$NON-NLS-1$
        }

        return dr;
    }

    /**
     * Adds field errors for the template name and description. The name is required and may be at
     * most 255 characters, the description at most 4000, and the name must not belong to a
     * different template. The uniqueness lookup runs only when the name passed the null and length
     * checks. sourceConfigTemplate is the template being edited, or null when creating or copying.
     */
    public void checkCommonFields(
            String name,
            String description,
            SourceConfigTemplate sourceConfigTemplate,
            FormErrors errors)
            throws Exception {
        SourceConfigTemplate conflict = null;

        if (name == null) {
            errors.addFieldError("name", //$NON-NLS-1$
                    TranslateMessage.translate("NameIsRequiredError")); //$NON-NLS-1$
        }
        else if (name.length() > 255) {
            // The input is limit|excess; example: a 260 character name gives 255|5.
            String input = "255|" + (name.length() - 255); //$NON-NLS-1$
            errors.addFieldError("name", //$NON-NLS-1$
                TranslateMessage.translate("NameTooLongError", input)); //$NON-NLS-1$
        }
        else {
            conflict = SourceConfigTemplateFactory.getInstance()
                .restoreForName(name);
        }

        if (description != null
                && description.length() > 4000) {
            // Example: a 4010 character description gives 4000|10.
            String input = "4000|" + (description.length() - 4000); //$NON-NLS-1$
            errors.addFieldError("description", //$NON-NLS-1$
                TranslateMessage.translate("DescriptionTooLongError", input)); //$NON-NLS-1$
        }

        // Finding the template itself, as when it keeps its own name, is not a conflict; with a
        // null sourceConfigTemplate the equals test is false, so every match is reported.
        if (conflict != null && !conflict.equals(sourceConfigTemplate)) {
            errors.addFieldError("name", //$NON-NLS-1$
                TranslateMessage.translate("NameAlreadyInUseError", //$NON-NLS-1$
                    name));
        }
    }

    /**
     * Shows the creation form only when no template is resolved. It loads the plugin stored by
     * selectSourceConfigType, the teams and roles the user may assign, and the plugin's source
     * property sheet definition. An existing template is forwarded to its view page instead.
     */
    public DynamicResponse editSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Set before anything else so getTrail sees edit mode even while the template is still
        // null.
        setEditMode(request);

        Conversation conversation = getOrBeginConversation(request);

        SourceConfigTemplate template =
            getSourceConfigTemplate(request, false);

        SourcePlugin sourcePlugin = null;
        DynamicResponse result;
        if (template == null) {
            // The plugin id comes from the conversation, so this step depends on
            // selectSourceConfigType having run in the same conversation.
            UUID pluginId = (UUID) conversation.getAttribute("pluginId"); //$NON-NLS-1$
            sourcePlugin = (SourcePlugin)
                PluginFactory.getInstance().getPluginForId(pluginId);

            if (sourcePlugin == null) {
                throw new Exception(
                    TranslateMessage.translate("SourcePluginNotFoundError", //$NON-NLS-1$
                        pluginId.toString()));
            }

            // Team and security resource role lists
            List<TeamSpace> teamList =
                new SecurityHelper().getAllTeamsForCreatingResource();
            // Roles are limited to those defined for the source template resource type.
            SecurityResourceType resType =
                UBuildResourceType.TYPE_SOURCE_TEMPLATE.getResourceType();
            List<SecurityResourceRole> resourceRoleList =
                SecurityConfiguration.getResourceRoleFactory()
                    .getAllResourceRolesForResourceType(resType);

            request.setAttribute("teamSpaceList", teamList); //$NON-NLS-1$
            request.setAttribute("resourceRoleList", resourceRoleList); //$NON-NLS-1$

            PropSheetDef sourcePropSheetDef =
                sourcePlugin.getSourcePropSheetDef();
            request.setAttribute("propSheetDef", sourcePropSheetDef); //$NON-NLS-1$

            result = new ForwardResponse(jspUrl("editSourceConfigTemplate")); //$NON-NLS-1$

        } else {
            result = new ForwardResponse(methodUrl("viewSourceConfigTemplate")); //$NON-NLS-1$
        }

        return result;
    }

    public DynamicResponse viewSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);

        // required is false, so the view page renders even with no template; a found template is
        // still cached and its sheet attributes set.
        getSourceConfigTemplate(request, false);

        return new ForwardResponse(jspUrl("viewSourceConfigTemplate")); //$NON-NLS-1$
    }

    public DynamicResponse cancelSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        // Resolved before the conversation closes because the response depends on it: a missing or
        // unsaved template gets the popup-closing response, while an existing one redirects to its
        // view page.
        SourceConfigTemplate sourceConfigTemplate =
                getSourceConfigTemplate(request, false);

        conversation.close();

        DynamicResponse result;
        if (sourceConfigTemplate == null
                || sourceConfigTemplate.isNew()) {
            result = new ClosePopupResponse();
        } else {
            result = new RedirectResponse(methodUrl("viewSourceConfigTemplate", false)) //$NON-NLS-1$
            .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
        }
        return result;
    }

    public DynamicResponse saveSourceConfigTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Creates or updates a template from the edit form. When there is no source config yet, a
        // new SourceConfig is built from the plugin stored in the conversation and the form's
        // property fields; on creation the selected teams and role are read as well. After
        // SourceConfigTasks validates the source and checkCommonFields checks the name and
        // description, an error-free form stores the source config and template and commits;
        // otherwise the edit form is shown again.
        Conversation conversation = getConversation(request);
        SourceConfigTemplate sourceConfigTemplate = getSourceConfigTemplate(request, false);

        FormErrors errors = new FormErrors();

        // Attached before validation runs; the same object is filled in place, so errors added
        // later appear through this attribute.
        request.setAttribute("errors", errors); //$NON-NLS-1$

        String name = Form.get(request, "name"); //$NON-NLS-1$

        String description = Form.get(request, "description"); //$NON-NLS-1$
        SourceConfig sourceConfig = null;
        SourcePlugin sourcePlugin = null;

        if (sourceConfigTemplate != null) {
            sourceConfig = sourceConfigTemplate.getSourceConfig();
        }
        // Reached when creating, or when an existing template has no source config; either way the
        // plugin must come from the conversation.
        if (sourceConfig == null) {
            UUID pluginId = (UUID) conversation.getAttribute("pluginId"); //$NON-NLS-1$
            sourcePlugin = (SourcePlugin)
                PluginFactory.getInstance().getPluginForId(pluginId);

            if (sourcePlugin == null) {
                throw new Exception(
                    TranslateMessage.translate("SourcePluginNotFoundError", //$NON-NLS-1$
                    pluginId.toString()));
            }

            PropSheetDef sourcePropSheetDef =
                sourcePlugin.getSourcePropSheetDef();
            // The property named repo goes into the set the reader is told to skip when
            // validating; other properties of the plugin's definition report into errors.
            Set<String> ignoreValidationPropNames = new HashSet<String>();
            ignoreValidationPropNames.add("repo"); //$NON-NLS-1$
            Map<String, String> sourcePropMap =
                PropSheetFormHelper.readPropertyValues(request, "property:", //$NON-NLS-1$
                    sourcePropSheetDef, null, errors, ignoreValidationPropNames);

            // Built in memory only; it is stored on the success path below.
            sourceConfig = new SourceConfig(null, name,
                    sourcePlugin, sourcePropMap);
        }

        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;
        if (sourceConfigTemplate == null) {
            // teams and resource role (only for creation)
            teams = TeamInputHelper.getTeams(request, errors);

            // A role is looked up only when the form sent a resourceRoleId.
            String resourceRoleId = Form.get(request, "resourceRoleId"); //$NON-NLS-1$
            if (resourceRoleId != null) {
                role = SecurityConfiguration.getResourceRoleFactory()
                    .getResourceRoleById(resourceRoleId);
            }
        }

        // Update and validate the source
        new SourceConfigTasks().updateSourceConfig(request, sourceConfig, errors, true);

        // The edited template is passed so that keeping its own name is not reported as a
        // conflict.
        checkCommonFields(name, description, sourceConfigTemplate, errors);

        DynamicResponse result;
        if (errors.isEmpty()) {
            if (sourceConfigTemplate == null) {
                // Teams were read only on the creation path, which is the only path that reaches
                // this loop. Each selected team receives the chosen role on the new resource,
                // except the system team, which is compared by reference.
                sourceConfigTemplate = new SourceConfigTemplate(name, sourcePlugin);

                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();

                SecurityResource resource = sourceConfigTemplate.getSecurityResource();
                for (TeamSpace team : teams) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
            }

            // The name and description are applied on both paths, so an update renames the
            // existing template and replaces its description.
            sourceConfigTemplate.setName(name);

            sourceConfigTemplate.setDescription(description);
            // On update this assigns the template's existing source config, the same object passed
            // to updateSourceConfig above.
            sourceConfigTemplate.setSourceConfig(sourceConfig);

            // The source config is stored before the template that refers to it, and one commit
            // then writes both.
            sourceConfig.store();
            sourceConfigTemplate.store();
            conversation.getUow().commit();
            conversation.close();

            result = new RedirectTopResponse(methodUrl("viewSourceConfigTemplate")) //$NON-NLS-1$
            .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
        } else {
            // plugin is null when the template already had a source config. The forward re-enters
            // editSourceConfigTemplate, which shows the form for an unsaved template and forwards
            // a saved one to its view page.
            request.setAttribute("errors", errors); //$NON-NLS-1$
            request.setAttribute("plugin", sourcePlugin); //$NON-NLS-1$
            result = new ForwardResponse(methodUrl("editSourceConfigTemplate")); //$NON-NLS-1$
        }
        return result;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // Gives the security layer the current template, or null when none is resolved, using the
        // same lookup and view permission check as the handlers.
        return getSourceConfigTemplate(request, false);
    }

    @Override
    public String getConversationNotFoundUrl() {
        // URL used in the conversation-not-found case; it points at the ProjectTasks list page.
        return new ProjectTasks().methodUrl("viewList"); //$NON-NLS-1$
    }

    /**
     * View the property list for the source config template
     *
     * @param request
     * @param response
     * @return DynamicResponse to show the property list
     * @throws Exception
     */
    public DynamicResponse viewPropertyList(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Loads the template and clears the selected property, so the next property request
        // resolves by index again; outside edit mode the conversation is closed once the template
        // is loaded for the page.
        Conversation conversation = getOrBeginConversation(request);

        getSourceConfigTemplate(request, true);

        conversation.removeAttribute("sourceConfigTemplateProp"); //$NON-NLS-1$

        if (!isEditMode(request)) {
            conversation.close();
        }

        return new ForwardResponse(jspUrl("viewPropertyList")); //$NON-NLS-1$
    }

    /**
     * Start creating a new property
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse newProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Relies on the property cache having been cleared, as viewPropertyList does, so that
        // viewProperty shows an empty form when no index is sent and saveProperty creates a new
        // property.
        getOrBeginConversation(request);

        getSourceConfigTemplate(request, true);

        setEditMode(request);

        return new ForwardResponse(methodUrl("viewProperty")); //$NON-NLS-1$
    }

    /**
     * Edit an existing property
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse editProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Loads nothing itself; viewProperty resolves the property from the request index or from
        // the conversation cache.
        getOrBeginConversation(request);

        setEditMode(request);

        return new ForwardResponse(methodUrl("viewProperty")); //$NON-NLS-1$
    }

    /**
     * View the specified property in edit mode.
     *
     * @param request
     * @param response
     * @return dynamic response
     * @throws Exception
     */
    public DynamicResponse viewProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Loads everything the property form needs: the selected property, cached for
        // saveProperty, the template, every agent pool, the library job list and the automation
        // plugins with their property sheets.
        getOrBeginConversation(request);

        // The property is resolved first; its own lookup loads the template whenever it needs an
        // index, and the next call enforces that a template exists.
        getSourceConfigTemplateProperty(request);
        getSourceConfigTemplate(request, true);

        setEditMode(request);

        request.setAttribute("agentPoolList", //$NON-NLS-1$
            AgentPoolFactory.getInstance().restoreAll());

        JobConfig[] usableJobs =
                JobConfigFactory.getInstance().restoreAll();
        ArrayList<JobConfig> libraryJobList = new ArrayList<JobConfig>();
        for (JobConfig job : usableJobs) {
            // Only active, non-hidden jobs are offered as value sources.
            if (job.isActive() && job.isHidden() != true) {
                libraryJobList.add(job);
            }
        }

        // Get a list of all automation plugins that have a property sheet definition
        List<AutomationPlugin> automationPlugins = new ArrayList<AutomationPlugin>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        for (AutomationPlugin plugin : plugins) {
            if (plugin.getAutomationPropSheetDef() != null) {
                automationPlugins.add(plugin);
            }
        }

        // Keys each plugin's property sheets by the plugin id as a string, so the page can match
        // sheets to the plugin type it lists.
        Map<String, Set<PropSheet>> pluginMap = new HashMap<String, Set<PropSheet>>();
        for (AutomationPlugin plugin : automationPlugins) {
            PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
            String id = plugin.getId().toString();
            pluginMap.put(id, propSheetDef.getPropSheetList());
        }
        request.setAttribute("pluginTypeList", automationPlugins); //$NON-NLS-1$
        request.setAttribute("pluginMap", pluginMap); //$NON-NLS-1$

        request.setAttribute("libJobList", libraryJobList); //$NON-NLS-1$

        return new ForwardResponse(jspUrl("viewProperty")); //$NON-NLS-1$
    }

    /**
     * Move a property to a new position.  New index passed as parameter.
     * @param request
     * @param response
     * @return response - redirect to the ViewPropertyList page
     * @throws Exception
     */
    public DynamicResponse moveProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Uses ConversationRegistry.begin, then commits and closes in one step after the move.
        Conversation conversation = ConversationRegistry.begin(request);

        SourceConfigTemplate sourceConfigTemplate =
            getSourceConfigTemplate(request, true);

        SourceConfigTemplateProperty[] properties =
                sourceConfigTemplate.getPropertyArray();

        Integer fromIndex =
            Form.getIndex(request, "sourceConfigTemplatePropSeq"); //$NON-NLS-1$
        Integer toIndex =
            Form.getIndex(request, "tosourceConfigTemplatePropSeq"); //$NON-NLS-1$

        // An out-of-range from index leaves the order unchanged, while the target is clamped into
        // the list. Example: with five properties, from 1 to 9 becomes 1 to 4, moving the item to
        // the end, and a target of -2 becomes 0.
        if(0 <= fromIndex
                && fromIndex < properties.length) {
            toIndex = Math.max(0, Math.min(toIndex,
                    properties.length-1));

            sourceConfigTemplate.moveProperty(fromIndex, toIndex);
        }

        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList")) //$NON-NLS-1$
        .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
    }

    /**
     * Save a property existing or new.
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse saveProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Validates the property form and then creates a property or updates the selected one. The
        // checks cover the interface type, a unique non-empty name of at most 4000 characters,
        // description and label of at most 256, and one of three value sources: job (agent filter
        // and an existing job), scripted (value script, input properties, allowed-values script),
        // or a literal default read from the field that matches the type. Errors are collected
        // before anything changes, so an invalid form leaves the property as it was.
        Conversation conversation = getConversation(request);
        SourceConfigTemplate sourceConfigTemplate =
                getSourceConfigTemplate(request, true);

        SourceConfigTemplateProperty property =
            getSourceConfigTemplateProperty(request);
        Integer propSeq =
            Form.getIndex(request, "sourceConfigTemplatePropSeq"); //$NON-NLS-1$

        String name = Form.get(request, "name"); //$NON-NLS-1$
        String description = Form.get(request, "description"); //$NON-NLS-1$
        String label = Form.get(request, "label"); //$NON-NLS-1$

        Integer typeId = Form.getInteger(request, "propertyType"); //$NON-NLS-1$
        boolean isRequired = Form.getBoolean(request, "isRequired"); //$NON-NLS-1$

        String allowedValuesString = Form.get(request, "allowedValues"); //$NON-NLS-1$
        String allowedValuesScript =
            Form.get(request, "allowedValuesScript"); //$NON-NLS-1$
        String valueSource = Form.get(request, "valueSource"); //$NON-NLS-1$
        String valueScript = Form.get(request, "valueScript"); //$NON-NLS-1$
        String inputProps = Form.get(request, "inputProperties"); //$NON-NLS-1$
        String pluginType = Form.get(request, "pluginTypeList"); //$NON-NLS-1$

        Long jobConfigId = Form.getId(request, "jobConfigId"); //$NON-NLS-1$
        String value = null;
        boolean applyNewDefaultValue = false;
        String[] allowedValues = null;

        PropertyInterfaceTypeEnum type = null;
        AgentFilter agentFilter = null;
        JobConfig jobConfig = null;

        // LinkedHashSet keeps input property names in the order typed and drops duplicates.
        Set<String> inputPropertyNamesSet = new LinkedHashSet<String>();

        FormErrors errors = new FormErrors();

        // With no type sent, type stays null and the type-dependent checks below are skipped.
        if (typeId != null) {
            type = PropertyInterfaceTypeEnum.getEnum(typeId);
        }
        else {
            errors.addFieldError("propertyType", //$NON-NLS-1$
                TranslateMessage.translate("InterfaceTypeIsRequiredError")); //$NON-NLS-1$
        }

        if (name == null) {
            errors.addFieldError("name", //$NON-NLS-1$
                TranslateMessage.translate("NameIsRequiredError")); //$NON-NLS-1$
        } else {
            // Comparing with the property being edited lets a property keep its own name; for a
            // new property, property is null, so any match is a duplicate.
            PropertyTemplate existingNamedProp =
                sourceConfigTemplate.getProperty(name);
            if (existingNamedProp != null
                    && !existingNamedProp.equals(property)) {
                // Name must be unique if there is an existing
                // property that is not the one being edited
                errors.addFieldError("name", //$NON-NLS-1$
                    TranslateMessage.translate("NameUniqueProjectTemplateError")); //$NON-NLS-1$
            }
            else if (name.length() < 1) {
                // Reached only when no other property has the name, so an empty name fails here
                // after the uniqueness check.
                errors.addFieldError("name", //$NON-NLS-1$
                    TranslateMessage.translate("NameIsRequiredError")); //$NON-NLS-1$
            }
            else if (name.length() > 4000) {
                errors.addFieldError("name", //$NON-NLS-1$
                    TranslateMessage.translate("NameLengthLongError")); //$NON-NLS-1$
            }
        }

        if (description != null
                && description.length() > 256) {
            errors.addFieldError("description", //$NON-NLS-1$
                TranslateMessage.translate("DescriptionLengthError")); //$NON-NLS-1$
        }

        // Allowed values are one per line and are read only for multi-valued types; example: two
        // lines a and b give [a, b].
        if (type != null
                && type.isMultiValued()
                && allowedValuesString != null) {
            allowedValues =
                NEW_LINE_PATTERN.split(allowedValuesString);
        }

        // valueSource is compared case-insensitively; any other value, including none, takes the
        // literal default value branch.
        if ("job".equalsIgnoreCase(valueSource)) { //$NON-NLS-1$
            // The agent pool helper reads the agentPoolId field and adds its own errors.
            agentFilter = new AgentPoolHelper().getAgentPoolFilter(request, errors, "agentPoolId"); //$NON-NLS-1$

            // if job execution is selected ensure that the job id is set
            if (jobConfigId == null) {
                errors.addFieldError("jobConfigId", //$NON-NLS-1$
                    TranslateMessage.translate("PropertyJobRequiredError")); //$NON-NLS-1$
            }
            else {
                jobConfig = JobConfigFactory.getInstance()
                    .restore(jobConfigId);

                if (jobConfig == null) {
                    errors.addFieldError("jobConfigId", //$NON-NLS-1$
                        TranslateMessage.translate("PropertyJobNotFoundError")); //$NON-NLS-1$
                }
            }
        }
        else if ("scripted".equalsIgnoreCase(valueSource)) { //$NON-NLS-1$
            // Single-valued scripted properties need a value script; multi-valued ones instead
            // need the allowed-values script checked below.
            if (valueScript == null && type != null && !type.isMultiValued()) {
                errors.addFieldError("valueScript", //$NON-NLS-1$
                    TranslateMessage.translate("PropertyScriptRequiredError")); //$NON-NLS-1$
            }

            // Input property names are one per line; each must name an existing property of this
            // template whose type is checkbox, select or multi-select and whose value does not
            // come from a job.
            if (inputProps != null) {
                Collections.addAll(inputPropertyNamesSet,
                    NEW_LINE_PATTERN.split(inputProps));

                Set<SourceConfigTemplateProperty> inputProperties = null;
                // An IllegalArgumentException from the name lookup becomes a field error carrying
                // its message; inputProperties then stays null and the type checks are skipped.
                try {
                    inputProperties =
                        sourceConfigTemplate.getPropertiesWithNames(inputPropertyNamesSet);
                }
                catch (IllegalArgumentException e) {
                    errors.addFieldError("inputProperties", e.getMessage()); //$NON-NLS-1$
                }

                if (inputProperties != null) {
                    List<PropertyInterfaceTypeEnum> allowedInputTypes =
                        Arrays.asList(
                                PropertyInterfaceTypeEnum.CHECKBOX,
                                PropertyInterfaceTypeEnum.SELECT,
                                PropertyInterfaceTypeEnum.MULTI_SELECT);

                    Iterator it = inputProperties.iterator();
                    while (it.hasNext()) {
                        PropertyTemplate inputProp =
                            (SourceConfigTemplateProperty) it.next();

                        if (!allowedInputTypes.contains(
                                inputProp.getInterfaceType())) {
                            // The message is the translated not-allowed text followed by the
                            // allowed type names separated by a comma and a space.
                            StringBuilder message = new StringBuilder();
                            String input =
                                (inputProp.getName()
                            + "|" + inputProp.getInterfaceType().getName()); //$NON-NLS-1$

                            message.append(
                                TranslateMessage.translate("PropertyTypeNotAllowedError", //$NON-NLS-1$
                                    input));

                            // isFirstType suppresses the separator before the first name, so three
                            // allowed types produce two separators.
                            boolean isFirstType = true;
                            for (PropertyInterfaceTypeEnum inputType : allowedInputTypes) {
                                if (isFirstType) {
                                    isFirstType = false;
                                }
                                else {
                                    message.append(", "); //$NON-NLS-1$
                                }
                                message.append(inputType.getName());
                            }
                            errors.addFieldError("inputProperties", //$NON-NLS-1$
                                message.toString());
                        }
                        else if (inputProp.isJobExecutionValue()) {
                            StringBuilder message = new StringBuilder();
                            message.append(
                                TranslateMessage.translate("PropertyJobInputError", //$NON-NLS-1$
                                    inputProp.getName()));

                            errors.addFieldError("inputProperties", //$NON-NLS-1$
                                message.toString());
                        }
                    }
                }
            }

            if (type != null && type.isMultiValued()
                            && (allowedValuesScript == null)) {
                errors.addFieldError("allowedValuesScript", //$NON-NLS-1$
                     TranslateMessage.translate("PropertyScriptAllowedValuesRequiredError")); //$NON-NLS-1$
            }
        }
        else {
            // Secure values come from a password and confirmation pair; the stored value of the
            // edited property is passed to the helper, or null for a new property.
            if (type != null && type.isTextSecure()) {
                value = Form.getPasswordAndConfirm(
                    request, errors, "secureValue", "valueConfirm", //$NON-NLS-1$ //$NON-NLS-2$
                    ((property == null) ? null : property.getPropertyValue().getValue()));

                applyNewDefaultValue = Form.getBoolean(request, "applyNewSecureDefaultValue"); //$NON-NLS-1$
            } else if (type != null && type.isMultiSelect()) {
                value = Form.get(request, "multiSelectValue"); //$NON-NLS-1$

                applyNewDefaultValue = Form.getBoolean(request, "applyNewMultiSelectDefaultValue"); //$NON-NLS-1$
            } else if (type != null && type.isCheckbox()) {
                value = Form.get(request, "checkboxValue"); //$NON-NLS-1$

                applyNewDefaultValue = Form.getBoolean(request, "applyNewCheckboxDefaultValue");  //$NON-NLS-1$
            } else if (type != null && type.isTextArea()) {
                value = Form.get(request, "textAreaValue"); //$NON-NLS-1$

                applyNewDefaultValue = Form.getBoolean(request, "applyNewTextAreaDefaultValue");  //$NON-NLS-1$
             } else if (type != null && type.isIntegrationPlugin()) {
                // Integration plugin properties need a plugin type and take the property group
                // list as their value; no apply-default flag is read, so applyNewDefaultValue
                // stays false.
                if (StringUtils.trimToEmpty(pluginType).isEmpty()) {
                    errors.addFieldError("pluginList", TranslateMessage.translate("PropertyPluginSelectError"));  //$NON-NLS-1$ //$NON-NLS-2$
                }
                value = Form.get(request, "propertyGroupList"); //$NON-NLS-1$
            } else {
                value = Form.get(request, "value"); //$NON-NLS-1$

                applyNewDefaultValue = Form.getBoolean(request, "applyNewDefaultValue"); //$NON-NLS-1$
            }

            // Multi-select values are trimmed as a whole and then through trimMultiSelectValues;
            // an empty result counts as no value.
            if (value != null) {
                if (type != null && type.isMultiSelect()) {
                    value = trimMultiSelectValues(value.trim());
                }
                if (value.length() == 0) {
                    value = null;
                }
            }

            // Example: an unchecked checkbox sends nothing and is stored as false; other types
            // with no value store an empty string, so value is never null after this.
            if (type != null && type.isCheckbox() && value == null) {
                value = "false"; //$NON-NLS-1$
            }
            else if (value == null) {
                value = ""; //$NON-NLS-1$
            }

            // Checks a non-empty default against the allowed values; multi-select defaults are
            // split on commas and every part must be allowed. Example: allowed [a, b] with default
            // a,c fails because c is not allowed.
            if (value != null
                    && value.length() > 0) {
                List<String> values = new ArrayList<String>();
                if (type != null && type.isMultiSelect()) {
                    Collections.addAll(values, COMMA_PATTERN.split(value));
                }
                else {
                    values.add(value);
                }

                if (type != null && type.isMultiValued()
                        && allowedValues != null && !Arrays.asList(allowedValues)
                            .containsAll(values)) {
                             errors.addFieldError("value", //$NON-NLS-1$
                                   TranslateMessage.translate("PropertyDefaultValueAllowedValueError")); //$NON-NLS-1$
                }
            }
            // In the literal branch multi-valued types must have allowed values, even when no
            // default was given.
            if (type != null && type.isMultiValued()
                            && (allowedValues == null)) {
                 errors.addFieldError("allowedValues", //$NON-NLS-1$
                       TranslateMessage.translate("PropertyAllowedValuesRequiredError")); //$NON-NLS-1$
            }
        }

        if (label != null
                && label.length() > 256) {
            errors.addFieldError("label", //$NON-NLS-1$
                TranslateMessage.translate("PropertyLabelLengthError")); //$NON-NLS-1$
        }

        DynamicResponse result;
        if (errors.isEmpty()){
            boolean isNew = false;
            // A new property is created with the form's name and type; an edited property is
            // renamed only when the name differs.
            if (property == null) {
                property = new SourceConfigTemplateProperty(
                    name, type);
                isNew = true;
            }
            else if (!property.getName().equals(name)) {
                property.setName(name);
            }

          // Every field is overwritten from the form, so a field left empty clears the stored
          // value.
          property.setAllowedValues(allowedValues);
          property.setDescription(description);
          property.setInputProperties(inputPropertyNamesSet);
          property.setInterfaceType(type);
          property.setJobExecutionAgentFilter(agentFilter);
          property.setJobExecutionJobConfig(jobConfig);
          property.setLabel(label);
          property.setPropertyValue(value, type.isTextSecure());
          property.setRequired(isRequired);
          property.setPluginType(pluginType);

            // Scripted properties keep the allowed-values script only for multi-valued types; any
            // other value source clears both scripts.
            if ("scripted".equalsIgnoreCase(valueSource)) { //$NON-NLS-1$
                if (type.isMultiValued()) {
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

            // New properties are added to the template; an edited one calls updateDefaultValue
            // only when the apply checkbox for its type was ticked.
            if (isNew) {
                sourceConfigTemplate.addProperty(property);
            }
            else if (applyNewDefaultValue) {
                property.updateDefaultValue();
            }
            sourceConfigTemplate.store();
            // commitAndClose writes the template and its properties and ends the conversation, so
            // the next request starts with no cached property.
            conversation.commitAndClose();

            // With no index sent, propSeq becomes the last index of the property array; example:
            // four properties give 3.
            if (propSeq == null) {
                propSeq = new Integer(sourceConfigTemplate.getPropertyArray().length - 1);
            }
            result = new RedirectResponse(methodUrl("viewPropertyList", false)) //$NON-NLS-1$
                .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
        } else {
            // Forwards back to the new or edit entry point with the errors; the conversation and
            // its cached property remain for the retry.
            request.setAttribute("errors", errors); //$NON-NLS-1$
            if (property == null) {
                result = new ForwardResponse(methodUrl("newProperty")); //$NON-NLS-1$
            } else {
                result = new ForwardResponse(methodUrl("editProperty")); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Cancel out of an edit property operation.
     *
     * @param request
     * @param response
     * @return redirect response - back to the view property list page
     * @throws Exception
     */
    public DynamicResponse cancelProperty(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getConversation(request);
        // The template is resolved before cancelAndClose so its id is still available for the
        // redirect; pending changes in the conversation are discarded.
        SourceConfigTemplate sourceConfigTemplate =
                getSourceConfigTemplate(request, true);
        conv.cancelAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList", false)) //$NON-NLS-1$
            .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
    }

    /**
     * Remove a property, specified in the request path index.
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse removeProperty(
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // The property comes from the conversation cache or the request index; its removal is
        // stored and committed in one step.
        Conversation conversation = ConversationRegistry.begin(request);
        SourceConfigTemplate sourceConfigTemplate =
                getSourceConfigTemplate(request, true);

        SourceConfigTemplateProperty property =
            getSourceConfigTemplateProperty(request);

        sourceConfigTemplate.removeProperty(property);
        sourceConfigTemplate.store();
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList")) //$NON-NLS-1$
            .addParam("sourceConfigTemplateId", sourceConfigTemplate.getId()); //$NON-NLS-1$
    }

    /**
     * Copy a property to the clipboard
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse copyPropertyToClipboard(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Adds the selected property to a clipboard group keyed by the template id, labelled with
        // CLIPBOARD_MESSAGE and the quoted template name, under the property's name. Example:
        // template id 5 uses the group template-steps-5. Only the clipboard changes; nothing is
        // committed.
        getOrBeginConversation(request);

        SourceConfigTemplate template = getSourceConfigTemplate(request, true);
        SourceConfigTemplateProperty property =
                getSourceConfigTemplateProperty(request);

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        clipboard.add("template-steps-" + template.getId(), //$NON-NLS-1$
            CLIPBOARD_MESSAGE + " '" + template.getName() + "'", //$NON-NLS-1$ //$NON-NLS-2$
            property,
            property.getName());

        RedirectResponse redirect =
            new RedirectResponse(methodUrl("viewPropertyList")); //$NON-NLS-1$
        redirect.addParam("sourceConfigTemplateId", template.getId()); //$NON-NLS-1$
        return redirect;
    }

    /**
     * Paste a property from the clipboard into the template
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse pasteFromClipboard(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Pastes the group and leaves it on the clipboard.
        return pasteFromClipboard(request, response, false);
    }

    /**
     * Paste a property from the clipboard and remove it from the clipboard
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse pasteAndRemoveFromClipboard(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Pastes the group, then removes it from the clipboard.
        return pasteFromClipboard(request, response, true);
    }

    /**
     * Paste a property from the clipboard into the current template
     *
     * @param request
     * @param response
     * @param remove
     * @return
     * @throws Exception
     */
    private DynamicResponse pasteFromClipboard(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean remove) throws Exception {
        // Copies the properties of the named clipboard group into the template and commits the
        // current unit of work; the group is removed only after the commit returns, and only when
        // remove is true.
        getOrBeginConversation(request);
        SourceConfigTemplate template = getSourceConfigTemplate(request, true);

        String groupName = request.getParameter("clipboard-param-group-name"); //$NON-NLS-1$

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        copyClipboardPropertyToTemplate(clipboard, groupName, template);

        UnitOfWork.getCurrent().commit();

        if (remove) {
            clipboard.removeGroup(groupName);
        }
        RedirectResponse redirect =
            new RedirectResponse(methodUrl("viewPropertyList")); //$NON-NLS-1$
        redirect.addParam("sourceConfigTemplateId", template.getId()); //$NON-NLS-1$
        return redirect;
    }

    /**
     * Pull a property from the clipboard into the template
     *
     * @param clipboard
     * @param groupName
     * @param template
     * @throws ClipboardException
     */
    protected void copyClipboardPropertyToTemplate(
            Clipboard clipboard,
            String groupName,
            SourceConfigTemplate template)
            throws ClipboardException {
        // Builds a new SourceConfigTemplateProperty from each PropertyTemplate in the group,
        // skipping any other object and any name the template already has (logged at info). The
        // template is stored after each added property.
        Iterator iterator = clipboard.getObjectList(groupName).iterator();
        while (iterator.hasNext()) {
            Object item = (Serializable) iterator.next();

            if (item instanceof PropertyTemplate) {
                PropertyTemplate sourceProp = (PropertyTemplate) item;

                // Duplicates are skipped rather than overwritten; example: pasting a group with
                // properties a and b into a template that has a adds only b.
                if (template.hasProperty(sourceProp.getName())) {
                    log.info("Ignoring creation of template property from clipboard " //$NON-NLS-1$
                        + "because the template already has a property named '" //$NON-NLS-1$
                        + sourceProp.getName() + "'"); //$NON-NLS-1$
                    continue;
                }

                // A new property is built from the clipboard item's fields instead of adding the
                // item itself.
                SourceConfigTemplateProperty property = new SourceConfigTemplateProperty(
                sourceProp.getName(), sourceProp.getInterfaceType());

                property.setAllowedValues(sourceProp.getAllowedValues());
                property.setDescription(sourceProp.getDescription());
                property.setInputProperties(sourceProp.getInputProperties());
                property.setJobExecutionAgentFilter(sourceProp
                        .getJobExecutionAgentFilter());
                property.setJobExecutionJobConfig(sourceProp
                        .getJobExecutionJobConfig());
                property.setLabel(sourceProp.getLabel());
                property.setPropertyValue(sourceProp.getValue(),
                        sourceProp.isSecure());
                property.setRequired(sourceProp.isRequired());
               property.setPluginType(sourceProp.getPluginType());

                // Scripts are copied only from scripted items; for all others both scripts are
                // cleared, as in saveProperty.
                if (sourceProp.isScriptedValue()) {
                    property.setAllowedValuesScript(sourceProp.getAllowedValuesScript());
                    property.setValueScript(sourceProp.getValueScript());
                }
                else {
                    property.setAllowedValuesScript(null);
                    property.setValueScript(null);
                }

                template.addProperty(property);
                template.store();
            }
        }
    }
}
