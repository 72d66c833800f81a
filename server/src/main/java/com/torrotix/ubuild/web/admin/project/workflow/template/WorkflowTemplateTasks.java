/*
 * Serves the admin web actions for process templates: the list, creating, copying, renaming,
 * activating and deleting templates, and editing a template's properties, lockable resource
 * references and artifact delivery patterns, plus copying properties through the clipboard. Almost
 * every action first resolves the template with getWorkflowTemplate, which caches it in the
 * conversation under "workflowTemplate" and checks view permission; actions that change data then
 * assert edit or create permission. Changes are made to objects held in the conversation and
 * persist only when its unit of work is committed, while cancel actions close or cancel it
 * instead. The selected property and artifact pattern are cached as "workflowTemplateProp" and
 * "artifactConfig", and the list views drop those keys so a later selection starts fresh.
 */
package com.torrotix.ubuild.web.admin.project.workflow.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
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
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatternsFactory;
import com.torrotix.ubuild.domain.workflow.template.LockableResourceRef;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.AdminSecured;
import com.torrotix.ubuild.web.admin.clipboard.ClipboardTasks;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Overrides the hooks getSecuredPersistent, cancelSecurity, trimMultiSelectValues and
 * getConversationNotFoundUrl, and uses the inherited NEW_LINE_PATTERN, COMMA_PATTERN, jspUrl,
 * methodUrl and edit-mode helpers. Public action methods take the request and response and return
 * a DynamicResponse, either a forward to a page or a redirect back to a view carrying
 * workflowTemplateId.
 */
public class WorkflowTemplateTasks extends AdminSecured implements
        SecureTask, Trailable, ConversationLifecycleSupport {

    /**
     * Used to report failed deletes and clipboard properties skipped because the name is taken.
     */
    private static final Logger log = Logger.getLogger(
            WorkflowTemplateTasks.class);
    
    /** Label of clipboard groups holding template properties. */
    public static final String CLIPBOARD_MESSAGE
            = TranslateMessage.translate("TemplatePropertyClipboardMessage");
    
    /**
     * Gets the template identified by the request or conversation and checks
     * view permission on it.
     */
    public WorkflowTemplate getWorkflowTemplate(HttpServletRequest request, boolean required) 
    throws AttributeMissingException, DynamicResponseException {
        
        // Cached template from an earlier request in the same conversation; it is used when the
        // request carries no id.
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate w = (WorkflowTemplate) conversation.getAttribute("workflowTemplate");
        
        // A request id that differs from the cached template replaces it: with template 7 cached
        // and workflowTemplateId=9 in the request, template 9 is restored and cached instead.
        Long id = Form.getId(request, "workflowTemplateId");
        if (id != null
                && (w == null || !id.equals(w.getId()))) {
            try {
                // A failed restore is turned into null, so it ends in AttributeMissingException
                // when required is true and in a null result when it is false.
                w = WorkflowTemplateFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                w = null;
            }
        }

        if (required && w == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowTemplateNotFoundError"));
        }

        if (w != null) {
            // View permission is asserted on every call, even for a cached template, and before
            // caching, so a template the user may not view never lands in the conversation.
            Authority.getInstance().assertPermission(w, UBuildAction.PROCESS_TEMPLATE_VIEW);
            conversation.setAttribute("workflowTemplate", w);
        }

        return w;
    }
    
    /**
     * Gets the template property from the conversation or by the index in the request.
     */
    private WorkflowTemplateProperty getWorkflowTemplateProperty(HttpServletRequest request) 
    throws Exception {
        
        // Unlike the template lookup, a cached property takes priority and the request index is
        // read only when nothing is cached, so list views must remove "workflowTemplateProp"
        // before another property can be chosen.
        WorkflowTemplateProperty result = null;
        Conversation conversation = getOrBeginConversation(request);
        result = (WorkflowTemplateProperty) conversation.getAttribute("workflowTemplateProp");
        
        // The index is a position in the template's property list, not a database id.
        Integer propSeq = Form.getIndex(request, "workflowTemplatePropSeq");
        if (result == null
                && propSeq != null) {
            WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
            List<WorkflowTemplateProperty> properties = workflowTemplate.getPropertyList();
            // An index at or past the end of the list leaves the result null, which saveProperty
            // treats as a new property.
            if (propSeq < properties.size()) {
                result = properties.get(propSeq);
            }
        }

        if (result != null) {
            // Caching makes the property chosen by viewProperty available to the later
            // saveProperty, removeProperty or copy request of the same conversation.
            conversation.setAttribute("workflowTemplateProp", result);
        }

        return result;
    }
    
    /**
     * Resolves the artifact delivery pattern being edited: an artifactConfigId in the request that
     * differs from the cached pattern replaces it, otherwise the cached pattern is kept.
     */
    private ArtifactDeliverPatterns getArtifactConfig(HttpServletRequest request)
            throws Exception {
        
        ArtifactDeliverPatterns result = null;
        
        Conversation conversation = getOrBeginConversation(request);
        
        Long id = Form.getId(request, "artifactConfigId");
        
        result = (ArtifactDeliverPatterns) conversation.getAttribute("artifactConfig");
        
        // The cached pattern is only reused when the request has no id or the same id; a different
        // id forces a restore.
        if (id != null
                && (result == null
                        || !result.getId().equals(id))) {
            result = ArtifactDeliverPatternsFactory.getInstance().restore(id);
        }
        
        if (result != null) {
            conversation.setAttribute("artifactConfig", result);
        }
        else {
            // Removing the key when nothing is resolved keeps an earlier pattern from being
            // mistaken for the one being edited, so a save without an id creates a new pattern.
            conversation.removeAttribute("artifactConfig");
        }
        
        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Trail is the template root, then the process list, then either the current template's
        // name linking to its view or, in edit mode without a template, an unlinked "new process"
        // crumb.
        BreadCrumbTrail t = BreadCrumbTrail.createTemplateCrumbTrail();
        t.add(new BreadCrumb(TranslateMessage.translate("Process"), methodUrl("viewList", false)));
        
        try {
            // Not required, so pages shown before any template is chosen still get a trail.
            WorkflowTemplate w = getWorkflowTemplate(request, false);
            if (w != null) {
                // Builds a link such as viewWorkflowTemplate?workflowTemplateId=42 for template
                // 42.
                String viewWorkflowTemplateUrl = methodUrl("viewWorkflowTemplate", false)
                        + "?"
                        + "workflowTemplateId"
                        + "="
                        + w.getId();
                t.add(new BreadCrumb(w.getName(), viewWorkflowTemplateUrl));
            } else if ( super.isEditMode(request)  ){
                t.add(new BreadCrumb(TranslateMessage.translate("ProcessTemplateNew"), null ));
            }
        }
        catch (AttributeMissingException e) {
            // getTrail cannot declare the checked exceptions of the lookup, so they are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        catch (DynamicResponseException e) {
            throw new RuntimeException(e);
        }

        return t;
    }

    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        // Dropping the cached template and closing the conversation ends any editing, so the next
        // action starts from the request's id alone.
        conversation.removeAttribute("workflowTemplate");
        conversation.close();
        return new ForwardResponse(jspUrl("viewList"));
    }

    public DynamicResponse markWorkflowTemplateInactive(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        // getWorkflowTemplate checks only view permission, so changing the state needs the edit
        // check on the next line as well.
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

        workflowTemplate.setActive(false);

        // Commits the flag change and ends the conversation in one step before returning to the
        // list.
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewList"));
    }

    public DynamicResponse markWorkflowTemplateActive(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

        workflowTemplate.setActive(true);

        // Same commit-and-close as for deactivation; only the flag value differs.
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewList"));
    }

    public DynamicResponse deleteWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        DynamicResponse dr;
        WorkflowTemplate workflowTemplate = null;

        try {
            workflowTemplate = getWorkflowTemplate(request, true);
            Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

            // The delete and the commit share one try block, so a failure in either is handled by
            // the same catch blocks.
            workflowTemplate.delete();
            conversation.getUow().commit();
            dr = new RedirectResponse(methodUrl("viewList"));
        }
        catch (UnableToDeleteException e) {
            // Cancelling discards whatever the failed delete left pending in the conversation
            // before the user is sent back to the list.
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            // Builds the two message arguments as the template name and the exception text joined
            // by "|", the form used for every translated message with arguments in this class.
            String input = (workflowTemplate == null ? "" : workflowTemplate.getName()) + "|" + e.getMessage();
            // The message travels as a session attribute because a redirect starts a new request,
            // so request attributes would be lost.
            dr = new RedirectResponse(methodUrl("viewList"))
                   .addSessionAttr("buildProcessMessage", TranslateMessage.translate("WorkflowTemplateDeleteError", input));
        }
        catch (PersistenceRuntimeException e) {
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            String input = (workflowTemplate == null ? "" : workflowTemplate.getName()) + "|" + e.getMessage();
            dr = new RedirectResponse(methodUrl("viewList"))
                   .addSessionAttr("buildProcessMessage", TranslateMessage.translate("WorkflowTemplateDeleteError", input));
        }

        return dr;
    }

    /**
     * Opens the editor for a new process. The permissions of the new process are
     * based on the teams and the role chosen by the user, so the lists of teams
     * and resource roles are provided to the user interface.
     */
    public DynamicResponse newWorkflowTemplate(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);
        // Clears any cached template so that a save from this form without workflowTemplateId is
        // handled as a creation rather than a rename of an earlier template.
        conversation.removeAttribute("workflowTemplate");
        request.setAttribute("workflowDefList", WorkflowDefinitionFactory.getInstance().restoreAll());
        
        // Teams the user may assign the new resource to; saveWorkflowTemplate later reads the
        // chosen teams back through TeamInputHelper.
        List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();
        SecurityResourceType resType 
        = UBuildResourceType.TYPE_PROCESS_TEMPLATE.getResourceType(); 
        // Only roles defined for the process template resource type are offered, matching the
        // resource the new template will own.
        List<SecurityResourceRole> resourceRoleList 
                = SecurityConfiguration.getResourceRoleFactory()
                .getAllResourceRolesForResourceType(resType);
        
        request.setAttribute("teamSpaceList", teamList);
        request.setAttribute("resourceRoleList", resourceRoleList);
        
        return new ForwardResponse(jspUrl("editWorkflowTemplate"));
    }
    
    /**
     * Sends the response to render the fragment that displays the usage of the
     * specified process.
     */
    public DynamicResponse usageWorkflowTemplate(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        // Loads and caches the template, asserting view permission, so the usage fragment can read
        // it from the conversation.
        getWorkflowTemplate(request, true);
        
        return new ForwardResponse(jspUrl("usageProcessTemplate"));
    }
    
    /**
     * Sends the response to render the fragment that displays the new name editor for
     * a selected process to copy.
     */
    public DynamicResponse copyWorkflowTemplate(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        WorkflowTemplate w = getWorkflowTemplate(request, true);
        // Copying needs edit permission on the source and general create permission, and
        // saveCopiedWorkflowTemplate repeats both checks because it is requested separately.
        Authority.getInstance().assertPermission(w, UBuildAction.PROCESS_TEMPLATE_EDIT);
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);

        return new ForwardResponse(jspUrl("copyWorkflowTemplate"));
    }
    
    public DynamicResponse cancelCopyWorkflowTemplate(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);
        // Closes without committing, so nothing entered in the copy dialog is kept.
        conversation.close();
        return new ClosePopupResponse();
    }
    
    public DynamicResponse saveCopiedWorkflowTemplate(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        DynamicResponse dr = null;
        
        Conversation conversation = getConversation(request);
        FormErrors errors = new FormErrors();
        
        // The source template comes from the conversation begun by copyWorkflowTemplate, or from
        // the id in this request.
        WorkflowTemplate w = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(w, UBuildAction.PROCESS_TEMPLATE_EDIT);
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");

        // Passing null as the template means any existing template with the entered name,
        // including the source itself, counts as a conflict.
        checkCommonFields(name, description, null, errors);

        if (errors.isEmpty()) {
            // The duplicate gets the new name and then the description typed in the dialog rather
            // than the source's.
            WorkflowTemplate dupe = w.duplicate(name);
            dupe.setDescription(description);
            dupe.store();
            // Commit before closing, since closing alone would not persist the new template.
            conversation.getUow().commit();
            conversation.close();
            request.setAttribute("workflowTemplate", dupe);
            // A top-level redirect takes the whole window from the copy popup to the new
            // template's view.
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate")).addParam(
                    "workflowTemplateId", dupe.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forwarding keeps the request, so the copy page shows the errors set on the line
            // before.
            dr = new ForwardResponse(methodUrl("copyWorkflowTemplate"));
        }
        
        return dr;
    }

    /**
     * Appends field errors instead of throwing: the name must be present, at most 255 characters
     * and unused by any other template, and a description, when given, at most 4000 characters;
     * workflowTemplate is the template being edited, or null when creating.
     */
    public void checkCommonFields(String name, String description,
            WorkflowTemplate workflowTemplate,
            FormErrors errors) throws Exception {
        WorkflowTemplate conflict = null;

        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            // The message gets the limit and the excess, so a 300-character name yields "255|45".
            String input = 255 + "|" + (name.length() - 255);
            errors.addFieldError("name", TranslateMessage.translate("NameTooLongError", input));
        }
        else {
            // The name lookup runs only when the name is present and within length, so at most one
            // name error is added.
            conflict = WorkflowTemplateFactory.getInstance().restoreForName(name);
            if (conflict != null
                    && !conflict.equals(workflowTemplate)) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }

        if (description != null) {
            if (description.length() > 4000) {
                // For a 4100-character description the arguments are "4000|100".
                String input = 4000 + "|" + (description.length() - 4000);
                errors.addFieldError("description", TranslateMessage.translate("DescriptionTooLongError", input));
            }
        }
    }

    public DynamicResponse editWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Not required, so the same page serves both a new template and an existing one, and edit
        // permission is asserted only when a template exists.
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, false);
        if (workflowTemplate != null) {
            Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        }
        request.setAttribute("workflowTemplate", workflowTemplate);
        // Definitions are loaded for the editor page, as newWorkflowTemplate also does.
        request.setAttribute("workflowDefList", WorkflowDefinitionFactory.getInstance().restoreAll());

        return new ForwardResponse(jspUrl("editWorkflowTemplate"));
    }

    public DynamicResponse viewWorkflowTemplate(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        
        // The view page reads the lockable resources available to this template from the "locks"
        // attribute.
        request.setAttribute("locks", workflowTemplate.getAvailableLockableResources());

        return new ForwardResponse(jspUrl("viewWorkflowTemplate"));
    }

    public DynamicResponse cancelWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Conversation conversation = getConversation(request);
        // Closes without committing, so edits made in the popup are dropped.
        conversation.close();

        return new ClosePopupResponse();
    }

    public DynamicResponse saveWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);

        // A null template here means the form is creating a new template, which decides the
        // permission, the validation and the save branch below.
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, false);

        FormErrors errors = new FormErrors();
        // Set before validation so the page sees the same error list whichever branch follows.
        request.setAttribute("errors", errors);
        
        if (workflowTemplate != null) {
            Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        }
        else {
            Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);
        }
        String name = Form.get(request, "name");
        // Read for both branches but only used when a new template is constructed; on error it is
        // handed back to the form.
        boolean isOriginating = Form.getBoolean(request, "isOriginating");
        String description = Form.get(request, "description");

        checkCommonFields(name, description, workflowTemplate, errors);
        
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null ;
        // Teams and role are gathered only for a new template; an existing template keeps its
        // current team assignments.
        if ( workflowTemplate == null ) {
            teams = TeamInputHelper.getTeams(request, errors);
            String resourceRoleId = Form.get(request, "resourceRoleId");
            // The role stays null when the form sends no resourceRoleId.
            if (resourceRoleId != null) {
                role = SecurityConfiguration.getResourceRoleFactory()
                            .getResourceRoleById(resourceRoleId);
            }
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            WorkflowDefinition workflowDefinition = null;

            if (workflowTemplate == null) {
                // A new template gets its own new workflow definition with the same name, stored
                // before it is attached.
                workflowTemplate = new WorkflowTemplate(name, isOriginating);
                workflowDefinition = new WorkflowDefinition(name);
                workflowDefinition.store();
                workflowTemplate.setWorkflowDefinition(workflowDefinition);
                // Set Team & Permissions 
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                SecurityResource resource = workflowTemplate.getSecurityResource(); 
                // Every chosen team except the system team receives the template's security
                // resource with the chosen role.
                for ( TeamSpace team : teams ) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
            } else {
                // For an existing template only the name and, below, the description change.
                workflowTemplate.setName(name);
            }
            
            workflowTemplate.setDescription(description);
            
            workflowTemplate.store();
            // Commit before close so the new or renamed template is persisted before the redirect
            // reads its id.
            conversation.getUow().commit();
            conversation.close();
            // A top-level redirect leaves the editor popup and shows the saved template.
            result = new RedirectTopResponse(methodUrl("viewWorkflowTemplate")).addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            if (workflowTemplate == null) {
                request.setAttribute("errors", errors);
                request.setAttribute("isOriginating", isOriginating);
                // Forwarding back to the matching editor keeps the request attributes, so the form
                // reappears with the errors and the entered flag.
                result = new ForwardResponse(methodUrl("newWorkflowTemplate"));
            }
            else {
                request.setAttribute("errors", errors);
                request.setAttribute("isBuildConfig", isOriginating);
                result = new ForwardResponse(methodUrl("editWorkflowTemplate"));
            }
        }

        return result;
    }

    // Property Methods
    public DynamicResponse viewPropertyList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        // Loads the template for the list page and checks view permission.
        getWorkflowTemplate(request, true);
        // Removing the cached property lets the next viewProperty pick a property from the request
        // index instead of reusing the last one.
        conversation.removeAttribute("workflowTemplateProp");

        if (!isEditMode(request)) {
            // Outside edit mode the conversation is not needed after the list is shown; in edit
            // mode it stays open for the next property action.
            conversation.close();
        }

        return new ForwardResponse(jspUrl("viewPropertyList"));
    }

    public DynamicResponse newProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        // The property cache was cleared by the list view and the request has no index, so
        // viewProperty finds no property and saveProperty later creates one.
        getWorkflowTemplate(request, true);

        setEditMode(request);

        return new ForwardResponse(methodUrl("viewProperty"));
    }

    public DynamicResponse editProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);

        // The property itself is chosen later, when viewProperty reads workflowTemplatePropSeq
        // from the forwarded request.
        setEditMode(request);

        return new ForwardResponse(methodUrl("viewProperty"));
    }

    public DynamicResponse viewProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        // Resolved before the template, and its lookup loads the template itself when it has to
        // use the index.
        getWorkflowTemplateProperty(request);
        getWorkflowTemplate(request, true);

        setEditMode(request);

        request.setAttribute("agentPoolList", AgentPoolFactory.getInstance().restoreAll());
        
        // Only active, non-hidden jobs are offered as sources for job-executed property values.
        JobConfig[] usableJobs = JobConfigFactory.getInstance().restoreAll();
        ArrayList<JobConfig> libraryJobList = new ArrayList<JobConfig>();
        for (JobConfig job : usableJobs) {
            if (job.isActive() && !job.isHidden()) {
                libraryJobList.add(job);
            }
        }
        /*
         * Integrations.
         */
        List<AutomationPlugin> automationPlugins = new ArrayList<AutomationPlugin>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        
        //Remove plugins that don't support automation.
        for (AutomationPlugin plugin : plugins) {
            // A plugin without an automation property sheet definition is left out of both the
            // list and the map.
            if (plugin.getAutomationPropSheetDef() != null) {
                automationPlugins.add(plugin);
            }
        }
        
        //Map each plugin id to its property sheets to populate plugin property group pages.
        Map<String, Set<PropSheet>> pluginMap = new HashMap<String, Set<PropSheet>>();
        for (AutomationPlugin plugin : automationPlugins) {
            PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
            String id = plugin.getId().toString();
            // Keyed by the plugin id as a string, so the page can look up the sheets of the plugin
            // chosen in the list.
            pluginMap.put(id, propSheetDef.getPropSheetList());
        }
        
        request.setAttribute("pluginTypeList", automationPlugins);
        request.setAttribute("pluginMap", pluginMap);
        request.setAttribute("libJobList", libraryJobList);
        
        return new ForwardResponse(jspUrl("viewProperty"));
    }
    
    /**
     * Moves a property from one index to another.
     */
    public DynamicResponse moveProperty(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Begins a fresh conversation from the registry instead of reusing an open one, and
        // commits and closes it below.
        Conversation conversation = ConversationRegistry.begin(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        
        WorkflowTemplateProperty[] properties = workflowTemplate.getPropertyArray();
        
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        Integer fromIndex = Form.getIndex(request, "workflowTemplatePropSeq");
        Integer toIndex = Form.getIndex(request, "toworkflowTemplatePropSeq");
        
        // An index outside the array moves nothing, yet the conversation is still committed and
        // the list shown again.
        if (fromIndex >= 0 && fromIndex < properties.length) {
            // The target is clamped into the array: with 5 properties a target of 9 becomes 4 and
            // a target of -2 becomes 0.
            toIndex = Math.max(0, Math.min(toIndex, properties.length-1));
            workflowTemplate.moveProperty(fromIndex, toIndex);
        }
        conversation.commitAndClose();
        
        return new RedirectResponse(methodUrl("viewPropertyList")).addParam("workflowTemplateId", workflowTemplate.getId());
    }

    /**
     * Validates the property fields of the request and saves them to a new or the
     * existing property of the template.
     */
    public DynamicResponse saveProperty(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Uses the conversation opened by viewProperty, where the template and any edited property
        // are cached.
        Conversation conversation = getConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

        // Null means the form describes a new property; otherwise it is the cached or indexed one
        // being edited.
        WorkflowTemplateProperty property = getWorkflowTemplateProperty(request);
        Integer propSeq = Form.getIndex(request, "workflowTemplatePropSeq");

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        String label = Form.get(request, "label");
        Integer typeId = Form.getInteger(request, "propertyType");
        boolean isUserMayOverride = Form.getBoolean(request, "isUserMayOverride");
        boolean isSaveToBuildConfig = Form.getBoolean(request, "saveToBuildConfig");
        boolean isRequired = Form.getBoolean(request, "isRequired");
        String allowedValuesString = Form.get(request, "allowedValues");
        String allowedValuesScript = Form.get(request, "allowedValuesScript");
        String valueSource = Form.get(request, "valueSource");
        String valueScript = Form.get(request, "valueScript");
        String inputProps = Form.get(request, "inputProperties");
        String pluginType = Form.get(request, "pluginTypeList");        
        Long jobConfigId = Form.getId(request, "jobConfigId");
        
        // The value stays null for job and scripted sources, because only the final else branch
        // below reads a default value.
        String value = null;
        boolean applyNewDefaultValue = false;
        String[] allowedValues = null;
        PropertyInterfaceTypeEnum type = null;
        AgentFilter agentFilter = null;
        JobConfig jobConfig = null;
        // Keeps the order the names were entered in and drops repeated names.
        Set<String> inputPropertyNamesSet = new LinkedHashSet<String>();

        FormErrors errors = new FormErrors();
        
        // A missing type only adds an error, so later checks must tolerate a null type.
        if (typeId != null) {
            type = PropertyInterfaceTypeEnum.getEnum(typeId.intValue());
        }
        else {
            errors.addFieldError("propertyType", TranslateMessage.translate("InterfaceTypeIsRequiredError"));
        }

        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            // Another property with the same name is an error, but finding the edited property
            // itself is allowed so a save can keep its name.
            WorkflowTemplateProperty existingNamedProp =
                    workflowTemplate.getProperty(name);
            if (existingNamedProp != null
                    && !existingNamedProp.equals(property)) {
                errors.addFieldError("name", TranslateMessage.translate("NameUniqueProjectTemplateError"));
            }
            else if (name.length() < 1) {
                errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
            }
            else if (name.length() > 256) {
                String length = Integer.toString(name.length());
                errors.addFieldError("name", TranslateMessage.translate("NameLengthError", length));
            }
        }

        if (description != null) {
            if (description.length() > 4000) {
                String length = Integer.toString(description.length());
                errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError2", length));
            }
        }

        // Allowed values are entered one per line and are only kept for multi-valued types.
        if (type != null
                && type.isMultiValued()
                && allowedValuesString != null) {
            allowedValues = NEW_LINE_PATTERN.split(allowedValuesString);
        }
        
        // Three value sources: "job" runs a job, "scripted" computes the value with scripts, and
        // anything else, including no source at all, stores a literal default; the comparison
        // ignores case.
        if ("job".equalsIgnoreCase(valueSource)) {
            // find agent filter, check for existence, check for existence in db
            agentFilter = new AgentPoolHelper().getJobAgentPoolSelection(
                    request, errors, "agentPoolId", false, false);
            
            // check that the job exists
            if (jobConfigId == null) {
                errors.addFieldError("jobConfigId",
                        TranslateMessage.translate("PropertyJobRequiredError"));
            }
            else {
                // A job id that restores to nothing is reported the same way as a missing id, but
                // with its own message.
                jobConfig = JobConfigFactory.getInstance().restore(jobConfigId);
                if (jobConfig == null) {
                    errors.addFieldError("jobConfigId",
                            TranslateMessage.translate("PropertyJobNotFoundError"));
                }
            }
        }
        else if ("scripted".equalsIgnoreCase(valueSource)) {
            // check for valueScript
            if (valueScript == null 
                    && type != null 
                    && !type.isMultiValued()) {
                errors.addFieldError("valueScript", 
                        TranslateMessage.translate("PropertyScriptRequiredError"));
            }
            
            // check for input properties
            if (inputProps != null) {
                // Input property names are entered one per line and must all resolve to properties
                // of this template.
                Collections.addAll(inputPropertyNamesSet, 
                        NEW_LINE_PATTERN.split(inputProps));
                Set<WorkflowTemplateProperty> inputProperties = null;
                try {
                    inputProperties = workflowTemplate.getPropertiesWithNames(inputPropertyNamesSet);
                }
                catch (IllegalArgumentException e) {
                    // The lookup reports unknown names with IllegalArgumentException, whose
                    // message is shown as the field error.
                    errors.addFieldError("inputProperties", e.getMessage());
                }
                
                if (inputProperties != null) {
                    // Only checkbox, select and multi-select properties may feed a script; for any
                    // other type the error names the property and its type and then lists these
                    // three type names joined by ", ".
                    List<PropertyInterfaceTypeEnum> allowedInputTypes =
                            Arrays.asList(new PropertyInterfaceTypeEnum[] {
                                PropertyInterfaceTypeEnum.CHECKBOX,
                                PropertyInterfaceTypeEnum.SELECT,
                                PropertyInterfaceTypeEnum.MULTI_SELECT});
                    for (WorkflowTemplateProperty inputProp : inputProperties) {
                        if (!allowedInputTypes.contains(inputProp.getInterfaceType())) {
                            StringBuilder message = new StringBuilder();
                            String input =  inputProp.getName() + "|" + inputProp.getInterfaceType().getName();
                            message.append(TranslateMessage.translate("PropertyTypeNotAllowedError", input));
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
                        }
                        else if (inputProp.isJobExecutionValue()) {
                            StringBuilder message = new StringBuilder();
                            message.append(TranslateMessage.translate("PropertyJobInputError", inputProp.getName()));
                            errors.addFieldError("inputProperties", message.toString());
                        }
                    }
                }
            }
            
            // check allowedValuesScript for multi-valued types
            if (type != null 
                    && type.isMultiValued()
                    && allowedValuesScript == null) {
                errors.addFieldError("allowedValuesScript", 
                        TranslateMessage.translate("PropertyScriptAllowedValuesRequiredError"));
            }
        }
        else {
            if (type != null 
                    && type.isTextSecure()) {
                // The secure value must match its confirmation; the stored value of an existing
                // property, or null for a new one, is handed to Form.getPasswordAndConfirm as
                // well.
                value = Form.getPasswordAndConfirm(request, errors, "secureValue",
                        "valueConfirm", property == null ? null : property.getPropertyValue().getValue());
                
                applyNewDefaultValue = Form.getBoolean(request, "applyNewSecureDefaultValue");
            }
            else if (type != null 
                    && type.isMultiSelect()) {
                value = Form.get(request, "multiSelectValue");
                applyNewDefaultValue = Form.getBoolean(request, "applyNewMultiSelectDefaultValue");
            }
            else if (type != null 
                    && type.isCheckbox()) {
                value = Form.get(request, "checkboxValue");
                
                applyNewDefaultValue = Form.getBoolean(request, "applyNewCheckboxDefaultValue");
            }
            else if (type != null 
                    && type.isTextArea()) {
                value = Form.get(request, "textAreaValue");
                
                applyNewDefaultValue = Form.getBoolean(request, "applyNewTextAreaDefaultValue");
            }
            else if (type != null 
                    && type.isIntegrationPlugin()) {
                // An integration plugin property needs a non-blank plugin choice; its value comes
                // from propertyGroupList, and applyNewDefaultValue stays false for this type.
                if (StringUtils.trimToEmpty(pluginType).isEmpty()) {
                    errors.addFieldError("pluginList", 
                            TranslateMessage.translate("PropertyPluginSelectError"));
                }
                value = Form.get(request, "propertyGroupList");
            }
            else if (type != null 
            		&& type.isAgentPool()) {
            	value = Form.get(request, "agentPoolList");
            	applyNewDefaultValue = Form.getBoolean(request, "applyNewAgentPoolDefaultValue");
            }
            else {
                // Any other type reads the plain value field.
                value = Form.get(request, "value");
                
                applyNewDefaultValue = Form.getBoolean(request, "applyNewDefaultValue");
            }
            

            if (value != null) {
                if (type != null 
                        && type.isMultiSelect()) {
                    
                    // Multi-select values are trimmed as a whole and then item by item, so " a , b
                    // " becomes "a,b".
                    value = trimMultiSelectValues(value.trim());
                }
                // An empty value becomes null here, so the defaults below apply to it.
                if (value.length() == 0) {
                    value = null;
                }
            }
            // for checkboxes, treat absent value as false, not empty
            if (type != null 
                    && type.isCheckbox()
                    && value == null) {
                // After this block the value is never null: an unset checkbox becomes "false" and
                // any other type gets "" when nothing was entered.
                value = "false";
            }
            else if (value == null) {
                value = "";
            }

            if (value != null
                    && value.length() > 0) {
                // Multi-select values are checked item by item; any other type is checked as one
                // value.
                List<String> values = new ArrayList<String>();
                if (type != null 
                        && type.isMultiSelect()) {
                    Collections.addAll(values, COMMA_PATTERN.split(value));
                }
                else {
                    values.add(value);
                }

                // Each value must be one of the allowed values: with allowed values a and b, "a,c"
                // fails because c is not listed.
                if (type != null 
                        && type.isMultiValued()
                        && allowedValues != null
                        && !Arrays.asList(allowedValues).containsAll(values)) {
                    errors.addFieldError("value", TranslateMessage.translate("PropertyDefaultValueAllowedValueError"));
                }
            }
            // In the literal-value branch a multi-valued type needs its allowed values, whereas
            // the job and scripted branches do not check this.
            if (type != null 
                    && type.isMultiValued()
                    && allowedValues == null) {
                errors.addFieldError("allowedValues",TranslateMessage.translate("PropertyAllowedValuesRequiredError"));
            }
        }
        
        if (label != null
                && label.length() > 256) {
            // Labels are limited to 256 characters.
            errors.addFieldError("label", TranslateMessage.translate("PropertyLabelLengthError"));
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            boolean isNew = false;
            if (property == null) {
                // A new property starts with the entered name and type; it is added to the
                // template only after all its fields are set.
                property = new WorkflowTemplateProperty(name, type);
                isNew = true;
            }
            else if (!property.getName().equals(name)) {
                // Renaming an existing property happens only when the name really changed.
                property.setName(name);
            }
            
            // if the user isn't allowed to override the value, then the value should not be saved to the build config
            if (!isUserMayOverride 
                    || type.isTextSecure()) { // can never save secure value to build configs
                // The value is not saved to build configs when users may not override it, and
                // never for a secure type.
                isSaveToBuildConfig = false;
            }
            
            // Every field is overwritten from the form, so a field left empty or unset clears the
            // stored setting.
            property.setAllowedValues(allowedValues);
            property.setDescription(description);
            property.setInputProperties(inputPropertyNamesSet);
            property.setInterfaceType(type);
            property.setJobExecutionAgentFilter(agentFilter);
            property.setJobExecutionJobConfig(jobConfig);
            property.setLabel(label);
            // The secure flag follows the type, so switching a property to a secure type stores
            // its value as secure.
            property.setPropertyValue(value, type.isTextSecure());
            property.setRequired(isRequired);
            property.setUserMayOverride(isUserMayOverride);
            property.setSaveToBuildConfig(isSaveToBuildConfig);
            property.setPluginType(pluginType);
            
            // Scripts are kept only for the scripted source, and the allowed-values script only
            // for multi-valued types; any other source clears both scripts.
            if ("scripted".equalsIgnoreCase(valueSource)) {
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
            
            // A new property is appended to the template; for an existing one, updateDefaultValue
            // runs only when the user ticked the apply box for the type shown.
            if (isNew) {
                workflowTemplate.addProperty(property);
            }
            else if (applyNewDefaultValue) {
                property.updateDefaultValue();
            }
            
            // Stores the template and then commits and closes, so the property changes persist
            // with it.
            workflowTemplate.store();
            conversation.commitAndClose();
            if (propSeq == null) {
                propSeq = new Integer(workflowTemplate.getPropertyArray().length - 1);
            }

            result = new RedirectResponse(methodUrl("viewPropertyList", false)).addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forwards to the editor matching the case; the conversation stays open, so an edited
            // property is still cached for the retry.
            if (property == null) {
                result = new ForwardResponse(methodUrl("newProperty"));
            }
            else {
                result = new ForwardResponse(methodUrl("editProperty"));
            }
        }
        
        return result;
    }
    
    public DynamicResponse cancelProperty(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse result = null;

        Conversation conv = getConversation(request);
        // Resolved before cancelling so its id is known for the redirect back to the list.
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        // Discards the property edits and ends the conversation.
        conv.cancelAndClose();

        result = new RedirectResponse(methodUrl("viewPropertyList", false)).addParam("workflowTemplateId", workflowTemplate.getId());

        return result;
    }

    /**
     * Remove the property and redirect to the property list.
     */
    public DynamicResponse removeProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Begins a fresh conversation from the registry, like moveProperty, and commits and closes
        // it after the removal.
        Conversation conversation = ConversationRegistry.begin(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        // The property comes from the conversation cache or from workflowTemplatePropSeq in the
        // request.
        WorkflowTemplateProperty property = getWorkflowTemplateProperty(request);

        workflowTemplate.removeProperty(property);
        workflowTemplate.store();
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewPropertyList")).addParam("workflowTemplateId", workflowTemplate.getId());
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.admin.AdminSecured#trimMultiSelectValues(java.lang.String)
     */
    @Override
    protected String trimMultiSelectValues(String value) {
        // Splits on commas, trims each item and joins them again with bare commas: "a, b ,c"
        // becomes "a,b,c" and "a,,b" keeps its empty item.
        String[] values = COMMA_PATTERN.split(value);
        if (values != null) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                String v = (values[i] == null) ? "" : values[i].trim();
                if (i > 0) {
                    result.append(",");
                }
                result.append(v);
            }
            value = result.toString();
        }
        return value;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.admin.AdminSecured#cancelSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public DynamicResponse cancelSecurity(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        WorkflowTemplate template = getWorkflowTemplate(request, true);
        // Closes the conversation without committing and returns to the template's view.
        conversation.close();
        return new RedirectResponse(methodUrl("viewWorkflowTemplate")).addParam(
                "workflowTemplateId", template.getId());
    }
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // Supplies the current template, or null when none is given, without asserting that one
        // exists.
        return getWorkflowTemplate(request, false);
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.ConversationLifecycleSupport#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // When the conversation is gone the user is sent to the project list built by
        // ProjectTasks, not to this class's list.
        return new ProjectTasks().methodUrl("viewList");
    }
    
    /**
     * Adds a lockable resource reference to the template, pointing either to a stored resource
     * given by lockResId or to a script; the id wins when both are sent, and the exclusive flag
     * applies to either kind.
     */
    public DynamicResponse addLockableResource(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        Long lockResId = Form.getId(request, "lockResId");
        String script = Form.get(request, "script");
        boolean exclusive = Form.getBoolean(request, "exclusive");
        LockableResourceRef lockResRef = null;
        
        FormErrors errors = new FormErrors();
        // Set before the branches so the lockable resource page can show the error added in the
        // else branch.
        request.setAttribute("errors", errors);
        
        DynamicResponse dr = null;
        if (lockResId != null) { 
            LockableResource lockRes = LockableResourceFactory.getInstance().restore(lockResId);
            lockResRef = new LockableResourceRef(lockRes);
            // values
            lockResRef.setExclusive(exclusive);
            
            workflowTemplate.addLockableResourceRef(lockResRef);
            // Commits but keeps the conversation open, unlike most other saves in this class.
            conversation.commit();
            
            // A top-level redirect leaves the lockable resource popup and shows the updated
            // template.
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else if (script != null) {
            lockResRef = new LockableResourceRef(script);
            // values
            lockResRef.setExclusive(exclusive);
            
            workflowTemplate.addLockableResourceRef(lockResRef);
            conversation.commit();
            
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // With neither an id nor a script the popup is shown again with an error.
            errors.addFieldError("lockRes", TranslateMessage.translate("ResourceScriptRequiredError"));
            dr = new ForwardResponse(jspUrl("lockableResource"));
        }
        
        return dr;
    }
    
    /**
     * Removes a reference by building one from the resource id and passing it to the template,
     * instead of by position as deleteLockableResource does.
     */
    public DynamicResponse removeLockableResource(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        Long lockResId = Form.getId(request, "lockResId");
        LockableResourceRef lockResRef= null;
        
        DynamicResponse dr = null;
        if (lockResId != null) { 
            LockableResource lockRes = LockableResourceFactory.getInstance().restore(lockResId);
            lockResRef = new LockableResourceRef(lockRes);
            
            workflowTemplate.removeLockableResourceRef(lockResRef);
            conversation.commit();
            
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
            .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // Without an id nothing is removed and the template view is shown through a forward.
            dr = new ForwardResponse(methodUrl("viewWorkflowTemplate"));
        }
        
        return dr;
    }
    
    public DynamicResponse editLockableResource(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        DynamicResponse dr = null;

        getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

        // The index is a position in the template's lockable resource reference list.
        Integer index = Form.getIndex(request, "index");

        if (index != null) {
            int i = index;
            List<LockableResourceRef> lockResRefs = workflowTemplate.getLockableResourceRefs();
            
            // A valid index puts the reference in the request for the edit page; any other value
            // falls through to the redirect below.
            if (i >= 0 && i < lockResRefs.size()) {
                LockableResourceRef lockResRef = lockResRefs.get(i);
                request.setAttribute("lockResRef", lockResRef);
                dr = new ForwardResponse(jspUrl("lockableResource"));
            }
        }

        if (dr == null) {
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
                    .addParam("workflowTemplateId", workflowTemplate.getId());
        }

        return dr;
    }
    
    public DynamicResponse updateLockableResource(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse dr = null;
        
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        
        String script = Form.get(request, "script");
        Long lockResId = Form.getId(request, "lockResId");
        boolean exclusive = Form.getBoolean(request, "exclusive");
        Integer index = Form.getIndex(request, "index");

        // Edits the reference at the given position in place; a missing or out-of-range index
        // changes nothing and only redirects.
        if (index != null) {
            int i = index;
            List<LockableResourceRef> lockResRefs = workflowTemplate.getLockableResourceRefs();
            
            if (i >= 0 && i < lockResRefs.size()) {
                LockableResourceRef lockResRef = lockResRefs.get(i);
                
                // The exclusive flag is always updated; a resource id replaces the resource, else
                // a script replaces the script, and with neither the target stays as it was.
                lockResRef.setExclusive(exclusive);
                if (lockResId != null) {
                    LockableResource lockRes = LockableResourceFactory.getInstance().restore(lockResId);
                    lockResRef.setLockableResource(lockRes);
                }
                else if (script != null) {
                    lockResRef.setScript(script);
                }
                
                // The change is made to an element of the template's list rather than through a
                // template setter, and the template is flagged dirty before the commit.
                workflowTemplate.setDirty();
                conversation.commit();
                dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
                    .addParam("workflowTemplateId", workflowTemplate.getId());
            }
        }

        if (dr == null) {
            dr = new RedirectTopResponse(methodUrl("viewWorkflowTemplate"))
                    .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        
        return dr;
    }
    
    public DynamicResponse deleteLockableResource(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
       
        Integer index = Form.getIndex(request, "index");
     
        if (index != null) {
            int i = index;
            List<LockableResourceRef> lockResRefs = workflowTemplate.getLockableResourceRefs();
         
            // An index outside the list is ignored and the view is shown again unchanged.
            if ( i >= 0 && i < lockResRefs.size() ) {
                LockableResourceRef lockResRef = lockResRefs.get(i);
                
                workflowTemplate.removeLockableResourceRef(lockResRef);
                // Commits without closing, like the other lockable resource actions.
                conversation.commit();
            }
        }

        return new RedirectResponse(methodUrl("viewWorkflowTemplate"))
                .addParam("workflowTemplateId", workflowTemplate.getId());
    }


    public DynamicResponse viewArtifactConfigs(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        getWorkflowTemplate(request, true);
        // Dropping the cached pattern lets the next new or edit action start without a leftover
        // selection.
        conversation.removeAttribute("artifactConfig");

        if (!isEditMode(request)) {
            // Outside edit mode the list is read-only and the conversation ends here.
            conversation.close();
        }

        return new ForwardResponse(jspUrl("viewArtifactConfigs"));
    }
    
    public DynamicResponse newArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {

        getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        // Asserted here because the forward skips the edit check that viewArtifactConfig only
        // makes in edit mode.
        Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);

        // No artifactConfigId comes with this request, so getArtifactConfig clears the cache and
        // saveArtifactConfig creates a new pattern.
        return new ForwardResponse(methodUrl("editArtifactConfig"));
    }
    
    public DynamicResponse editArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {

        // Only sets edit mode; viewArtifactConfig resolves the pattern and asserts edit
        // permission.
        setEditMode(request);

        return new ForwardResponse(methodUrl("viewArtifactConfig"));
    }
    
    public DynamicResponse viewArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        
        Conversation conv = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        // Resolves or clears the cached pattern from artifactConfigId; the list page reads it from
        // the conversation.
        getArtifactConfig(request);

        // Viewing without edit mode ends the conversation; editing keeps it open and needs edit
        // permission.
        if (!isEditMode(request)) {
            conv.close();
        }
        else {
            Authority.getInstance().assertPermission(workflowTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        }

        // The same list page renders both the list and the selected pattern's form.
        return new ForwardResponse(jspUrl("viewArtifactConfigs"));
    }

    public DynamicResponse saveArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        WorkflowTemplate template = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_EDIT);
        // Null means a new pattern, since the cache was cleared when no id was given.
        ArtifactDeliverPatterns artifactConfig = getArtifactConfig(request);
        
        FormErrors errors = new FormErrors();
        
        ArtifactSet artifactSet = null;
        // The artifact set must restore to an existing set; a missing id and an unknown id give
        // the same error.
        Long artifactSetId = Form.getLong(request, "artifactSetId");
        if (artifactSetId != null) {
            artifactSet = ArtifactSetFactory.getInstance().restore(artifactSetId);
        }
        
        if (artifactSet == null) {
            errors.addFieldError("configName", TranslateMessage.translate("PleaseSelectArtifactSet"));
        }
        
        String baseDir = Form.get(request, "baseDir");
        // A base directory and include patterns are required, while exclude patterns are optional.
        if (StringUtil.isEmpty(baseDir)) {
            errors.addFieldError("baseDir", TranslateMessage.translate("PleaseEnterBaseDirectory"));
        }
        
        String artifactPatterns = Form.get(request, "artifactPatterns");
        if (StringUtil.isEmpty(artifactPatterns)) {
            errors.addFieldError("artifactPatterns", TranslateMessage.translate("PleaseEnterIncludeArtifacts"));
        }
        
        String excludePatterns = Form.get(request, "artifactExcludePatterns");
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            if (artifactConfig == null) {
                // A new pattern is created through the template with the chosen set; an existing
                // one only gets the new set.
                artifactConfig = template.createArtifactDeliverPattern(artifactSet);
            }
            else {
                artifactConfig.setArtifactSet(artifactSet);
            }
            
            artifactConfig.setBaseDirectory(baseDir);
            artifactConfig.setArtifactPatterns(artifactPatterns);
            artifactConfig.setArtifactExcludePatterns(excludePatterns);
            
            artifactConfig.store();
            // Stores the pattern, then commits and closes, so the redirect shows the saved list.
            conversation.commitAndClose();
            
            result = new RedirectResponse(methodUrl("viewArtifactConfigs", false)).addParam("workflowTemplateId", template.getId());
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editArtifactConfig"));
        }
        
        return result;
    }
  
    public DynamicResponse cancelArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        WorkflowTemplate template = getWorkflowTemplate(request, true);
        // Resolves the pattern so the cache matches the request before the edits are discarded.
        getArtifactConfig(request);
        conversation.cancelAndClose();

        return new RedirectResponse(methodUrl("viewArtifactConfigs", false)).addParam("workflowTemplateId", template.getId());
    }
  
    
    public DynamicResponse removeArtifactConfig(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Begins a fresh conversation from the registry, like the other remove actions.
        Conversation conversation = ConversationRegistry.begin(request);
        WorkflowTemplate template = getWorkflowTemplate(request, true);
        Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_EDIT);
        ArtifactDeliverPatterns artifactConfig = getArtifactConfig(request);

        // Deletes the pattern and removes it from the template's list, and both changes are
        // committed together.
        artifactConfig.delete();
        template.removeArtifactDeliverPattern(artifactConfig);
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewArtifactConfigs", false)).addParam("workflowTemplateId", template.getId());
    }
    
    
    /**
     * Puts the property in the clipboard with the template's name. The user will be
     * redirected to the property list.
     */
    public DynamicResponse copyPropertyToClipboard(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        getOrBeginConversation(request);
        // Only the view check of getWorkflowTemplate runs, since copying changes nothing in the
        // template and nothing is committed.
        WorkflowTemplate template = getWorkflowTemplate(request, true);
        WorkflowTemplateProperty property = getWorkflowTemplateProperty(request);

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        // Properties of one template share a group: template 12 named Nightly gives group
        // "template-steps-12", labelled with CLIPBOARD_MESSAGE followed by 'Nightly'; each entry
        // is labelled by the property name.
        clipboard.add("template-steps-" + template.getId(),
                CLIPBOARD_MESSAGE + " '" + template.getName() + "'",
                property, property.getName());

        RedirectResponse redirect = new RedirectResponse(methodUrl("viewPropertyList"));
        redirect.addParam("workflowTemplateId", template.getId());
        return redirect;
    }
    
    /**
     * Pastes the specified clipboard group and lets the user keep the group in the clipboard.
     */
    public DynamicResponse pasteFromClipboard(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        // Delegates with remove false, so the group stays in the clipboard for further pastes.
        return pasteFromClipboard(request, response, false);
    }

    /**
     * Pastes the specified clipboard group and removes it from the clipboard.
     */
    public DynamicResponse pasteAndRemoveFromClipboard(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        // Delegates with remove true, so the group is dropped once the paste is committed.
        return pasteFromClipboard(request, response, true);
    }

    /**
     * Pastes the specified clipboard entries into the template and optionally removes the
     * group from the clipboard.
     */
    private DynamicResponse pasteFromClipboard(HttpServletRequest request, HttpServletResponse response,
            boolean remove) throws Exception {
        
        getOrBeginConversation(request);
        WorkflowTemplate template = getWorkflowTemplate(request, true);

        Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_EDIT);
        // The group is chosen by the clipboard-param-group-name request parameter.
        String groupName = request.getParameter("clipboard-param-group-name");

        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        // Adds each pasted property to the template held in the conversation; the commit below
        // makes them persistent.
        copyClipboardPropertyToTemplate(clipboard, groupName, template);

        // commit the current unit of work
        UnitOfWork.getCurrent().commit();
        
        if (remove) {
            // Removal comes after the commit, so if the commit throws, the group stays in the
            // clipboard and can be pasted again.
            clipboard.removeGroup(groupName);
        }

        RedirectResponse redirect = new RedirectResponse(methodUrl("viewPropertyList"));
        redirect.addParam("workflowTemplateId", template.getId());
        return redirect;
    }

    /**
     * Copies the properties in the group with the given name to the specified
     * workflow template as new workflow template properties.
     */
    protected void copyClipboardPropertyToTemplate(Clipboard clipboard, String groupName,
            WorkflowTemplate template) throws ClipboardException {
        
        // Items that are not PropertyTemplate instances are skipped without notice.
        Iterator<?> iterator = clipboard.getObjectList(groupName).iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof PropertyTemplate) {
                PropertyTemplate sourceProp = (PropertyTemplate) item;
                
                // don't override any existing property with the same name
                if (template.hasProperty(sourceProp.getName())) {
                    log.info("Ignoring creation of template property from clipboard because the template"
                            + " already has a property named '" + sourceProp.getName() + "'");
                    continue;
                }

                // The copy is a new property built from the source's name and type, so the source
                // object is not added to the template.
                WorkflowTemplateProperty property = new WorkflowTemplateProperty(
                        sourceProp.getName(), sourceProp.getInterfaceType());
                
                property.setAllowedValues(sourceProp.getAllowedValues());
                property.setDescription(sourceProp.getDescription());
                property.setInputProperties(sourceProp.getInputProperties());
                property.setJobExecutionAgentFilter(sourceProp.getJobExecutionAgentFilter());
                property.setJobExecutionJobConfig(sourceProp.getJobExecutionJobConfig());
                property.setLabel(sourceProp.getLabel());
                property.setPropertyValue(sourceProp.getValue(), sourceProp.isSecure());
                property.setRequired(sourceProp.isRequired());
                property.setPluginType(sourceProp.getPluginType());
                
                // Scripts are copied only when the source value is scripted; otherwise both script
                // fields are cleared.
                if (sourceProp.isScriptedValue()) {
                    property.setAllowedValuesScript(sourceProp.getAllowedValuesScript());
                    property.setValueScript(sourceProp.getValueScript());
                }
                else {
                    property.setAllowedValuesScript(null);
                    property.setValueScript(null);
                }
                
                // settings that only workflow template properties carry
                if (sourceProp instanceof WorkflowTemplateProperty) {
                    WorkflowTemplateProperty sourceWorkflowProp = (WorkflowTemplateProperty) sourceProp;
                    property.setCascaded(sourceWorkflowProp.isCascaded());
                    property.setSaveToBuildConfig(sourceWorkflowProp.isSaveToBuildConfig());
                    property.setUserMayOverride(sourceWorkflowProp.isUserMayOverride());
                }
                
                template.addProperty(property);
                // Stores the template after each added property instead of once after the loop.
                template.store();
            }
        }

    }
    

}
