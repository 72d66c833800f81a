/*
 * Handles the admin web actions for a build profile's source configurations, in two flows. The
 * templated flow goes newTemplatedSourceConfig, then selectSourceConfigTemplate when there is a
 * choice, then the templated editor, then saveTemplatedSourceConfig. The plugin flow uses
 * viewSourceConfig and ajax handlers to save, delete and reorder configs. Handlers share state
 * through conversation attributes such as "sourceConfig", "sourceConfigTemplate", "propSheet" and
 * "pluginId", and getSourceConfig caches the selected config there. Successful saves store the
 * config and commit the unit of work, while validation failures collect FormErrors and forward
 * back to the editor or return them as JSON.
 */
package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfigHelper;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
import com.torrotix.ubuild.web.admin.project.TemplatePropertyReader;
import com.torrotix.ubuild.web.admin.project.source.template.SourceConfigTemplateTasks;
import com.torrotix.ubuild.web.admin.project.workflow.WorkflowTasks;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.NoContentResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tasks for managing source configurations
 */
public class SourceConfigTasks extends ProjectAdminSecured implements SecureTask, Trailable, ConversationLifecycleSupport {
    /**
     *  Logger 
     */
    private static final Logger log = Logger.getLogger(SourceConfigTasks.class);
    
    /**
     * Constants
     */
    public static final String 
            //common attributes
            SOURCE_CONFIG           = "sourceConfig",
            
            //module actions
            MODULE                  = "module",
            MODULE_INDEX            = "moduleIndex",
            MODULE_NAME             = "moduleName",
            VIEW_MODULE             = "viewModule",
            VIEW_MODULE_LIST        = "viewModuleList",
            NEW_MODULE              = "newModule",
            MODULE_SET              = "moduleSet",
            MODULE_CANCEL           = "moduleCancel",
            
            // source config actions
            VIEW_SOURCE_CONFIG      = "viewSourceConfig",
            SAVE_SOURCE_CONFIG      = "saveSourceConfig",
            CANCEL_SOURCE_CONFIG    = "cancelSourceConfig",
            
            // templates
            FOR_TEMPLATE            = "sourceConfigForTemplate";
    
    // popup jsps
    public static final String POPUP_HEADER_JSP = new SourceConfigTasks().jspUrl("popupHeader");
    /**
     * jspUrl is an instance method, so each static JSP path constant builds a throwaway instance
     * to resolve its URL.
     */
    public static final String POPUP_FOOTER_JSP = new SourceConfigTasks().jspUrl("popupFooter");
    public static final String CLOSE_POPUP_JSP = new SourceConfigTasks().jspUrl("closePopup");
    
    /**
     * 
     * get the SourceConfig object from request, requiring it.
     *
     */
    public SourceConfig getSourceConfig(HttpServletRequest request)
    throws DynamicResponseException {
        // Passes required=true, so a missing config raises an exception instead of returning null.
        return getSourceConfig(request, true);
        
    }
    
    /**
     * 
     * get the SourceConfig object from request, optionally checking it.
     *
     */
    public SourceConfig getSourceConfig(
            HttpServletRequest request, 
            boolean required) 
    throws DynamicResponseException {
        SourceConfig result = null;
        // Starts a conversation if none exists, so the cached config below always has somewhere to
        // live across requests.
        Conversation conversation = getOrBeginConversation(request);
        
        // The id comes from the "sourceConfigId" request parameter and is null when the parameter
        // is absent.
        Long sourceConfigId = Form.getId(request, "sourceConfigId");
        
        // Starts from the config cached by an earlier call in the same conversation.
        result = (SourceConfig) conversation.getAttribute(SOURCE_CONFIG);
        
        // Reloads only when the request names an id and the cache is empty or holds a different
        // config. For example, with id 5 cached, a request for 7 restores 7, and a request with no
        // id keeps 5.
        if (sourceConfigId != null && 
            (result == null || 
             !result.getId().equals(sourceConfigId))) {
            
            try {
                result = SourceConfigFactory.getInstance().restore(sourceConfigId);
            }
            catch (PersistenceException pe) {
                // A persistence failure is logged and treated as not found, so a required lookup
                // then fails at the check below.
                log.error(pe,pe);
                result = null;
            }
        }
        // The required check runs after both the cache and the store have been tried.
        if (required && result == null) {
            throw new RuntimeException(TranslateMessage.translate("SourceConfigIsMissing"));
        }
        if (result != null) {
            // Re-caches whatever was found, so later calls in the conversation, such as
            // getPropSheet, see the same instance.
            conversation.setAttribute(SOURCE_CONFIG, result);
        }
        
        return result;
    }
    
    /**
     * 
     * get the BreadCrumbTrail for the request
     * 
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Any failure while looking up the project, including a missing one, yields no trail
        // rather than an error page.
        try {
            return BreadCrumbTrail.createSourceConfigTrail(
                    (new ProjectTasks()).getProject(
                            request, true));
        }
        catch (Exception e) {
            // no trail added
            return null;
        }
    }
    
    /**
     * 
     * Show a templated SourceConfig
     * 
     * @param request
     * @param response
     * @return
     * @throws AttributeMissingException
     * @throws DynamicResponseException
     * @throws PersistenceException 
     */
    public DynamicResponse viewTemplatedSourceConfig(
            HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException, DynamicResponseException, PersistenceException {
        Conversation conversation = getOrBeginConversation(request);
        // The returned workflow is not used here.
        new WorkflowTasks().getWorkflow(request);
        
        // Defaults to the template stored in the conversation by newTemplatedSourceConfig or
        // selectSourceConfigTemplate.
        SourceConfigTemplate template = (SourceConfigTemplate) conversation.getAttribute(
                "sourceConfigTemplate");
        
        TemplatedSourceConfig sourceConfig = (TemplatedSourceConfig) getSourceConfig(request, false); 
        
        // An existing config's own template overrides the conversation one and replaces it, so a
        // later save reads the matching template.
        if (sourceConfig != null) {
            template = sourceConfig.getTemplate();
            conversation.setAttribute(
                    "sourceConfigTemplate", template);
        }
        
        // Only repositories for the template's source plugin are offered.
        SourcePlugin sourcePlugin = template.getSourceConfig().getPlugin();
        Repository[] repositoryList = RepositoryFactory.getInstance().restoreAllForPlugin(sourcePlugin);
        // Stored on the conversation here, whereas the other templated handlers put
        // "repository_list" on the request.
        conversation.setAttribute("repository_list", repositoryList);
        
        return new ForwardResponse(jspUrl("viewTemplatedSourceConfig"));
    }
    
    /**
     * 
     * Edit/create a templated SourceConfig
     *
     * @param request
     * @param response
     * @return
     * @throws AttributeMissingException
     * @throws DynamicResponseException
     * @throws PersistenceException
     */
    public DynamicResponse editOrCreateTemplatedSourceConfig(
            HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException, DynamicResponseException, PersistenceException {
        // really this is just calling viewTemplated, but the jsp is able to distinguish
        setEditMode(request);
        // The edit-mode flag set on the request is the only difference from a plain view.
        return viewTemplatedSourceConfig(request, response);
    }

    /**
     * Cancel adding a sourceConfig from a popup
     * @param request to consume params from
     * @param response to write info to
     * @return ClosePopupResponse
     * @throws Exception on error
     */
    public DynamicResponse cancelSourceConfigPopup(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // Cancelling the conversation drops its cached config, template and prop sheet before the
        // popup closes.
        getConversation(request).cancel();
        
        return new ClosePopupResponse();
    }
    
    /**
     * 
     * Initiate creation of a TemplatedSourceConfig
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse newTemplatedSourceConfig(
            HttpServletRequest request, 
            HttpServletResponse response) 
    throws Exception {
        DynamicResponse result = null;
        Conversation conversation = getOrBeginConversation(request);
        
        // Walks from the workflow to its project to the project template, which supplies the
        // candidate source config templates.
        Workflow workflow = new WorkflowTasks().getWorkflow(request);
        Project project = workflow.getProject();
        ProjectTemplate projectTemplate = project.getTemplate();
        List <SourceConfigTemplate> scTemplates = projectTemplate.getSourceConfigTemplates();
        
        // short circuit if there is only 1
        if (scTemplates.size() == 1) {
            // With exactly one template there is nothing to choose, so the selector is skipped and
            // the editor opens in edit mode. Any other count, including zero, goes to the
            // selector.
            SourceConfigTemplate temp = scTemplates.get(0);
            SourceConfig sourceConfig = temp.getSourceConfig();
            Repository [] repositories = sourceConfig.getAllRepositoriesOfMatchingType();
            request.setAttribute("repository_list", repositories);
            conversation.setAttribute(
                    "sourceConfigTemplate", temp);
            this.setEditMode(request);
            result = new ForwardResponse(jspUrl("viewTemplatedSourceConfig"));
        }
        else {
            // user has to select from a list
            request.setAttribute("sourceConfigTemplateList", scTemplates);
            // The selector page receives the full template list as a request attribute.
            result = new ForwardResponse(jspUrl("sourceConfigTemplateSelector"));
        }
        
        return result;
    }
    
    /**
     * 
     * User has selected a source config template, store it for future use
     * and show the editor
     * 
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse selectSourceConfigTemplate(
            HttpServletRequest request, 
            HttpServletResponse response)
    throws Exception {
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        // Uses getConversation rather than getOrBeginConversation, because this step follows
        // newTemplatedSourceConfig within the same conversation.
        Conversation conversation = getConversation(request);
        
        SourceConfigTemplate template = null;
        Long sourceConfigTemplateId = Form.getId(request, "sourceConfigTemplateId");
        
        // A missing id and an id that restores nothing are both reported on the same form field.
        if (sourceConfigTemplateId == null) {
            errors.addFieldError("sourceConfigTemplateId", 
                    TranslateMessage.translate("SourceTemplateRequiredError"));
        }
        else {
            template = SourceConfigTemplateFactory.getInstance().restore(sourceConfigTemplateId);
            if (template == null) {
                errors.addFieldError("sourceConfigTemplateId", 
                        TranslateMessage.translate("SourceTemplateNotFoundError"));
            }
        }
        
        if (errors.isEmpty()) {
            // The template is non-null here, because errors stay empty only when the restore
            // succeeded.
            SourceConfig templateSourceConfig = template.getSourceConfig();
            Repository [] repositories = templateSourceConfig.getAllRepositoriesOfMatchingType();
            request.setAttribute("repository_list", repositories);
            // Remembers the choice so the later editor and save steps use this template.
            conversation.setAttribute("sourceConfigTemplate", template);
            result = new ForwardResponse(jspUrl("viewTemplatedSourceConfig"));
        }
        else {
            request.setAttribute("errors", errors);
            // On error the request is forwarded back through newTemplatedSourceConfig, which
            // re-renders the choice with the errors attribute set.
            result = new ForwardResponse(methodUrl("newTemplatedSourceConfig"));
        }
        
        return result;
    }

    /**
     * 
     * Save a TemplatedSourceConfig
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse saveTemplatedSourceConfig(
            HttpServletRequest request, 
            HttpServletResponse response) 
    throws Exception {
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        
        Conversation conversation = getConversation(request);
        
        Workflow workflow = new WorkflowTasks().getWorkflow(request);
        BuildProfile buildProfile = workflow.getBuildProfile();
        Project project = workflow.getProject();
        
        // A null result means a new config is created, and a non-null one means an existing config
        // is updated.
        TemplatedSourceConfig sourceConfig = (TemplatedSourceConfig) getSourceConfig(request, false); 
        // Requires the template, which is read through SourceConfigTemplateTasks.
        SourceConfigTemplate template = (new SourceConfigTemplateTasks()).getSourceConfigTemplate(request, true);
        
        SourceConfig [] conflict = null;
        String name = Form.get(request, "name");
        // A blank or whitespace-only name is rejected. The build profile's configs are loaded for
        // the duplicate check only when a name is present.
        if (StringUtils.isBlank(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            conflict = SourceConfigFactory.getInstance().restoreAllForBuildProfile(buildProfile);
        }
        
        Repository repository = null;
        Long repoId = Form.getId(request, "repositoryId");
        if (repoId == null) {
            errors.addFieldError("repositoryId", 
                    TranslateMessage.translate("RepositoryRequiredError"));
        }
        else {
            // A missing id, an unknown repository and a repository the current user may not view
            // each add an error on "repositoryId".
            repository = RepositoryFactory.getInstance().restore(repoId);
            if (repository == null) {
                errors.addFieldError("repositoryId", 
                        TranslateMessage.translate("RepositoryNotFoundError"));
            }
            else {
                if (!Authority.getInstance().hasPermission(repository, UBuildAction.REPO_VIEW)) {
                    errors.addFieldError("repositoryId", 
                            TranslateMessage.translate("RepositoryPermissionError"));
                }
            }
        }
        
        // Reads and validates the template-defined property values, adding any problems to the
        // same errors object.
        Map<String, String> props = new TemplatePropertyReader().readTemplateProperties(request, errors,
                (PropertyHolder) template);
        
        if (conflict != null) {
            for (SourceConfig config : conflict) {
                // A name clashes only with a different config, so saving an existing config under
                // its own name passes. One error is added per clashing config.
                if (config.getName().equals(name) && !config.equals(sourceConfig)) {
                    errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
                }
            }
        }
        
        // All validation happens before anything is mutated, so a failed save changes nothing.
        if (errors.isEmpty()) {
            TemplatedSourceConfigHelper helper = new TemplatedSourceConfigHelper();
            if (sourceConfig != null) {
                // Update path: the helper applies the property values to the existing config,
                // which is then renamed. The create path builds a fresh config for the build
                // profile.
                helper.setProjectProperties(project, sourceConfig, template, props);
                sourceConfig.setName(name);
            }
            else {
                sourceConfig = helper.createSourceConfig(name, buildProfile, template, props);
            }
            // The repository is set on both paths after creation or update.
            sourceConfig.setRepository(repository);
            sourceConfig.store();
            
            // Commits the conversation's unit of work and then closes the conversation, which ends
            // the templated editing session.
            conversation.getUow().commit();
            conversation.close();
            
            // Redirects the top window, not the popup, to the workflow view for this workflow.
            result = new RedirectTopResponse(new WorkflowTasks().methodUrl("viewWorkflow")).
                addParam("workflowId", workflow.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // The repository list is rebuilt so the re-rendered editor can show it alongside the
            // errors.
            Repository [] repositories = template.getSourceConfig().getAllRepositoriesOfMatchingType();
            request.setAttribute("repository_list", repositories);
            result = new ForwardResponse(jspUrl("viewTemplatedSourceConfig"));
        }
        
        return result;
    }
    
    /**
     * Get the prop sheet from the conversation or the selected source config.
     * @param required to check it
     * @return the prop sheet, or null if not found
     * @throws AttributeMissingException if prop sheet is missing
     */
    public PropSheet getPropSheet(
            HttpServletRequest request,
            boolean required) 
    throws Exception {
        Conversation conversation = getConversation(request);
        
        // A prop sheet already cached in the conversation takes precedence over the selected
        // config's own.
        PropSheet propSheet = (PropSheet) conversation.getAttribute("propSheet");
        if (propSheet == null) {
            // When required is true and no config is found, getSourceConfig throws first. The
            // AttributeMissingException below is therefore reached only when a config exists but
            // has no prop sheet.
            SourceConfig sourceConfig = getSourceConfig(request, required); 
            if (sourceConfig != null) {
                propSheet = sourceConfig.getPropSheet();
            }
        }
        if (propSheet != null) {
            // Caches the sheet so later calls skip the config lookup.
            conversation.setAttribute("propSheet", propSheet);
        }
    
        if (required && propSheet == null) {
            throw new AttributeMissingException(TranslateMessage.translate("SourceConfigPropMissingError"));
        }
        
        return propSheet;
    }
    
    /**
     * Saves a sourceconfig via an ajax call. 
     * 
     * @return Dynamic response
     */
    public DynamicResponse saveSourceConfigPopupAjax(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        DynamicResponse dr = null;
        
        Conversation conversation = getConversation(request);
        FormErrors errors = new FormErrors();
        // Optional lookup: null means this request creates a new config.
        SourceConfig sourceConfig = getSourceConfig(request, false);
        
        // new config
        if (sourceConfig == null) {
            Long workflowId = Form.getId(request, "workflowId");
            // The new config's build profile comes from the workflow named by the "workflowId"
            // request parameter.
            Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
            BuildProfile buildProfile = workflow.getBuildProfile();
            request.setAttribute("workflow", workflow);
            
            // The plugin is identified by the "pluginId" conversation attribute, and its prop
            // sheet definition drives which properties are read.
            UUID sourcePluginId = (UUID) conversation.getAttribute("pluginId");
            SourcePlugin sourcePlugin = (SourcePlugin) PluginFactory.getInstance().getPluginForId(sourcePluginId);
            
            String name = Form.get(request, "name");
            // Uses isEmpty, so unlike the templated save a whitespace-only name passes here.
            if (StringUtils.isEmpty(name)) {
                errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
            }
            
            Long workDirScriptId = Form.getId(request, "workDirScriptId");
            WorkDirScript workDirScript = null;
            // An id that restores no script is reported the same way as an absent id.
            if (workDirScriptId != null) {
                workDirScript = WorkDirScriptFactory.getInstance().restore(workDirScriptId);
            }
            if (workDirScript == null) {
                errors.addFieldError("workDirScriptId", 
                    TranslateMessage.translate("WorkDirScriptRequiredError"));
            }

            String description = Form.get(request, "description");
            
            // create the prop sheet
            Map<String, String> propertyMap = PropSheetFormHelper.readPropertyValues(
                    request, 
                    "property:", 
                    sourcePlugin.getSourcePropSheetDef(), 
                    null,
                    errors);
            
            // The config is constructed and stored only when every check, including the property
            // values, passed.
            if (errors.isEmpty()) {
                // create the SourceConfig
                sourceConfig = new SourceConfig(buildProfile, name, sourcePlugin, propertyMap);
                sourceConfig.setDescription(description);
                sourceConfig.setWorkDirScript(workDirScript);
                sourceConfig.store();
            }
        }
        else {
            // An existing config is updated in place, with the "repo" property still validated
            // because ignoreRepoRef is false.
            updateSourceConfig(request, sourceConfig, errors, false);
        }
        
        // Errors from either branch decide whether the current unit of work is committed or
        // cancelled. Cancelling discards the in-place changes made by updateSourceConfig.
        if (errors.isEmpty()) {
            UnitOfWork.getCurrent().commit();
            // The JavaScript reply shows the translated success message in the saveMessage element
            // and reloads the parent page after 1000 ms.
            dr = new ContentResponse("text/javascript", "$('saveMessage')" + 
                    ".update('" + TranslateMessage.translate("SuccessfullySaved") + "')" +
                    ".show(); setTimeout('parent.location.reload()', 1000)");
        }
        else {
            UnitOfWork.getCurrent().cancel();
            // Validation errors go back as JSON for the popup to display.
            dr = new JSONFormErrorsResponse(errors);
        }
        
        return dr;
    }
    
    /**
     * Deletes a source config via an ajax call.
     * 
     * @param request to consume parameters from
     * @param response to write information in
     * @return NoContentResponse
     * @throws Exception on error
     */
    public DynamicResponse deleteSourceConfigAjax(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Required lookup, so a missing config raises instead of deleting nothing.
        SourceConfig sourceConfig = getSourceConfig(request);
        sourceConfig.delete();
        // Commits at once, because the ajax call has no later save step.
        UnitOfWork.getCurrent().commit();
        return new NoContentResponse();
    }
    
    /**
     * Moves source config up or down in the list
     * 
     * @param request to consume parameters from
     * @param response to write information in
     * @return NoContentResponse
     * @throws Exception on error
     */
    public DynamicResponse moveSourceConfigAjax(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        SourceConfig sourceConfig = getSourceConfig(request);
        // The target position comes from the "sequence" parameter and the current one from the
        // config. The build profile itself performs the reordering.
        Integer newSequence = Form.getInteger(request, "sequence");
        BuildProfile buildProfile = sourceConfig.getBuildProfile();
        buildProfile.moveSourceConfig(sourceConfig.getSequence(),newSequence);
        UnitOfWork.getCurrent().commit();
        return new NoContentResponse();
    }
    
    /**
     * 
     * Update and validate the SourceConfig and its PropSheet
     *
     * @param request
     * @param sourceConfig
     * @param errors
     * @param ignoreRepoRef
     * @throws Exception
     */
    public void updateSourceConfig(
            HttpServletRequest request, 
            SourceConfig sourceConfig, 
            FormErrors errors,
            boolean ignoreRepoRef)
    throws Exception {
        // The prop sheet is edited in place, and the config's name is mirrored into it.
        PropSheet propSheet = sourceConfig.getPropSheet();
        
        String name = Form.get(request, "name");
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            sourceConfig.setName(name);
            propSheet.setName(name);
        }
        
        String description = Form.get(request, "description");
        // The description is set unconditionally, so an absent parameter overwrites it with
        // whatever Form.get returns.
        sourceConfig.setDescription(description);
        
        Long workDirScriptId = Form.getId(request, "workDirScriptId");
        // An absent id keeps the current script. The check below tests the resulting script, so an
        // existing one satisfies it.
        if (workDirScriptId != null) {
            sourceConfig.setWorkDirScript(WorkDirScriptFactory.getInstance().restore(workDirScriptId));
        }
        if (sourceConfig.getWorkDirScript() == null) {
            errors.addFieldError("workDirScriptId", 
                TranslateMessage.translate("WorkDirScriptRequiredError"));
        }
        
        Set<String> ignoreValidationPropNames = new HashSet<String>();
        // When ignoreRepoRef is set, the property named "repo" is excluded from validation.
        if (ignoreRepoRef) {
            ignoreValidationPropNames.add("repo");
        }
        
        // Values are written straight into the existing prop sheet while errors are collected. The
        // caller must cancel the unit of work on errors, as saveSourceConfigPopupAjax does.
        PropSheetFormHelper.readPropertyValues(
                request, 
                "property:", 
                propSheet, 
                errors,
                ignoreValidationPropNames);
    }
    
    /**
     * view the selected source config
     */
    public DynamicResponse viewSourceConfig(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    	// Begins a conversation if needed, so the "pluginId" attribute and the cached prop sheet
    	// have somewhere to live.
    	Conversation conversation = getOrBeginConversation(request);
        SourceConfig sourceConfig = getSourceConfig(request, false);
        
        // new config: use the plugin's prop sheet definition
        if (sourceConfig == null) {
            // For a new config only the plugin's definition is supplied, so the page has no
            // existing values to fill in.
            UUID pluginId = (UUID) conversation.getAttribute("pluginId");
            SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance().getPluginForId(pluginId);
            request.setAttribute("propSheetDef", plugin.getSourcePropSheetDef());
        }
        else {
            PropSheet sourcePropSheet = sourceConfig.getPropSheet();
            // For an existing config the page gets the current values and their definition. The
            // sheet is cached so getPropSheet returns this instance.
            request.setAttribute("propLookup", sourcePropSheet.getPropMap());
            request.setAttribute("propSheetDef", sourcePropSheet.getPropSheetDef());
            conversation.setAttribute("propSheet", sourcePropSheet);
        }
        
        return new ForwardResponse(jspUrl("viewSourceConfig"));
    }
    
    /**
     * get whether the prop sheet being edited is for a template
     * @param conversation
     * @return true if true, false otherwise
     */
    protected boolean isForTemplate(Conversation conversation) {
        boolean isForTemplate = false;
        if (conversation != null) {
            // The attribute is stringified and then parsed, so Boolean.TRUE or any casing of
            // "true" gives true. An absent attribute becomes "null" and gives false.
            isForTemplate = Boolean.valueOf(
                    String.valueOf(conversation.getAttribute(FOR_TEMPLATE)));
        }
        return isForTemplate;
    }
}
