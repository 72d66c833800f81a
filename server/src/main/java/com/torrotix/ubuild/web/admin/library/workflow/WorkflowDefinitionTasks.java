/*
 * Request handlers that let an admin view and edit a workflow template's definition graph: adding,
 * splitting and removing job nodes, changing a node's job settings, and setting a node's iteration
 * plan and per-iteration properties. Each handler resolves the template through
 * WorkflowTemplateTasks, loads its definition with a view permission check, and caches it on the
 * conversation under "workflowDef". It then validates request parameters into a FormErrors.
 * Changes are made on conversation-held objects. With no errors the conversation is committed and
 * the client is redirected to viewWorkflowDefinition by template id; otherwise the errors and
 * redisplay data go on the request and the handler forwards to editWorkflowDefinition or
 * editJobConfig. Save, cancel and editJobConfigAgentFilter fetch the conversation with
 * getConversation, while the other editing handlers use getOrBeginConversation.
 */
package com.torrotix.ubuild.web.admin.library.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.domain.workflow.AbstractJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.AgentPoolJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.FixedJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.JobIterationPlan;
import com.torrotix.ubuild.domain.workflow.PropertyJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigCleanupEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.admin.project.workflow.template.WorkflowTemplateTasks;
import com.torrotix.ubuild.web.agentpool.AgentPoolHelper;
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
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.workflow.WorkflowDefinitionWorkDirHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends ProjectAdminSecured and implements SecureTask, Trailable and
 * ConversationLifecycleSupport, and holds no instance fields, only static string keys. All
 * per-edit data therefore travels through request parameters, request attributes and the
 * conversation, and every handler re-resolves the template, definition and selected node from the
 * request on each call.
 */
public class WorkflowDefinitionTasks
    extends ProjectAdminSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    
    /**
     * Request-attribute key under which handlers place the selected WorkflowDefinitionJobConfig
     * object before forwarding. It differs from the _ID key below: that one is read as a request
     * parameter, this one is only ever written as an attribute.
     */
    public static final String SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG = "selectedWorkflowDefinitionJobConfig";
    
    /**
     * Request parameter holding the id of the selected node. Almost every node-level handler reads
     * it with Form.getId and restores the node through WorkflowDefinitionJobConfigFactory;
     * removeJobConfig reads workflowDefJobConfigId instead.
     */
    public static final String SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID = "selectedWorkflowDefinitionJobConfigId";
    
    /**
     * Flag set to Boolean.TRUE only by insertRootJobConfig, on its redisplay path, whether that
     * path was reached by a GET or by a POST with errors.
     */
    public static final String DISPLAY_INSERT_ROOT_JOB_FORM = "displayInsertRootJobForm";
    
    /**
     * Flag set to Boolean.TRUE only by insertEndJobConfig when it forwards back to the edit page
     * instead of redirecting.
     */
    public static final String DISPLAY_INSERT_END_JOB_FORM = "displayInsertEndJobForm";
    
    /**
     * Flag set by insertJobConfigAfter when it redisplays, and only when the parent node was
     * found, together with the parent node and the list of acceptable job configs.
     */
    public static final String DISPLAY_ADD_JOB_FORM = "displayAddJobForm";
    
    /**
     * Flag set by insertJobConfigBefore when it redisplays, and only when the child node it would
     * insert before was found.
     */
    public static final String DISPLAY_INSERT_JOB_FORM = "displayInsertJobForm";
    
    /**
     * Flag set by iterateJobConfig when the node is found, and by saveJobIterationPlan on its
     * error path when the node is found.
     */
    public static final String DISPLAY_ITERATE_JOB_FORM = "displayIterateJobForm";
    
    /**
     * Flag set by editJobConfigIterationProps and saveJobConfigIterationProps on both their
     * success and error paths, provided the node was restored.
     */
    public static final String DISPLAY_ITERATION_PROPS_FORM = "displayIterationPropsForm";
    
    /**
     * Flag set by splitJobConfig when it redisplays and the node being split was found.
     */
    public static final String DISPLAY_SPLIT_JOB_FORM = "displaySplitJobForm";
    
    /**
     * Flag set by editJobConfig whenever the node resolved, and by saveJobConfig on its error path
     * when the node resolved.
     */
    public static final String DISPLAY_JOB_CONFIG_FORM = "displayJobConfigForm";
    
    /**
     * Flag set only by editJobConfigAgentFilter, alongside the selected node, when the node id
     * resolved.
     */
    public static final String DISPLAY_AGENT_FILTER_FORM = "displayAgentFilterForm";
    
    
    /**
     * Construct an instance
     */
    public WorkflowDefinitionTasks() {
        super();
    }

    
    /**
     * Delegates to a new WorkflowTemplateTasks instance on every call, so how the template is
     * found in the request and what happens when it is missing are decided there, not here.
     */
    public WorkflowTemplate getWorkflowTemplate(
            HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {
        
        return new WorkflowTemplateTasks().getWorkflowTemplate(request, required);
    }

    
    /**
     * Gets the workflow def of the current template and stores it in the conversation
     */
    public WorkflowDefinition getWorkflowDefinition(HttpServletRequest request, boolean required) 
        throws Exception {
        
        // The conversation is taken before the template lookup, and the definition found below is
        // cached on it so later steps of the same edit can find it under "workflowDef".
        Conversation conversation = getConversation(request);
        WorkflowTemplate template = getWorkflowTemplate(request, required);
        
        // A template may have no definition. With required true that throws
        // AttributeMissingException; with required false a null is returned and neither the
        // permission check nor the caching runs.
        WorkflowDefinition result = template.getWorkflowDefinition();
        if (result == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowIsMissingException"));
        }
            
        if (result != null) {
            // View permission is asserted against the template, not the definition, and only when
            // a definition exists. A failed check throws before the definition is cached, so a
            // caller never receives or caches a definition it may not view.
            Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_VIEW);
            
            // Stored under "workflowDef", the same name several handlers also use as a request
            // attribute and as the field key for definition-level errors.
            conversation.setAttribute("workflowDef", result);
        }
        
        return result;
    }
    
    
    /**
     * Gets the trail of the workflow template
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Returns the template's own breadcrumb trail, so definition pages show the same trail as
        // the template they belong to.
        return new WorkflowTemplateTasks().getTrail(request);
    }
    
    
    public DynamicResponse viewWorkflowHelp(HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
        
        // Static help page; it opens no conversation and loads neither template nor definition.
        return new ForwardResponse(jspUrl("definition/workflowHelp"));
    }
    
    
    public DynamicResponse viewWorkflowDefinition(HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
        
        // Begins a conversation when none exists, because getWorkflowDefinition caches the
        // definition on it.
        getOrBeginConversation(request);
        // Called only for its effects: it throws when the template or definition is missing or
        // view permission fails, and caches the definition on the conversation.
        getWorkflowDefinition(request, true);
        
        return new ForwardResponse(jspUrl("viewWorkflowDef"));
    }
    
    
    public DynamicResponse editWorkflowDefinition(HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
        
        // Edit mode is set before the conversation is begun and checked again after the definition
        // has loaded.
        setEditMode(request);
        
        Conversation conv = getOrBeginConversation(request);

        getWorkflowDefinition(request, true);

        // If edit mode is not on at this point, the conversation just obtained is closed before
        // the edit page is forwarded to.
        if (!isEditMode(request)) {
            conv.close();
        }
        
        return new ForwardResponse(jspUrl("definition/editWorkflowDefinition"));
    }
    
    
    public DynamicResponse saveWorkflowDefinition(HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
        
        // Uses the existing conversation. Both lookups run before the commit, so a missing
        // template or definition, or a failed view permission, throws and the commit is never
        // reached.
        Conversation conv = getConversation(request);

        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        // Commits the conversation's pending edits and ends it; the redirect then loads the
        // definition view for this template id.
        conv.commitAndClose();
        
        return new RedirectResponse(methodUrl("viewWorkflowDefinition"))
            .addParam("workflowTemplateId", workflowTemplate.getId());
    }
    
    
    public DynamicResponse cancelWorkflowDefinition(HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
        
        Conversation conv = getConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        // Discards the conversation's pending edits instead of committing them; the redirect
        // target is the same as for save.
        conv.cancelAndClose();
        
        return new RedirectResponse(methodUrl("viewWorkflowDefinition"))
            .addParam("workflowTemplateId", workflowTemplate.getId());
    }
    
    
    /**
     * Removes one node from the definition and deletes it. The node id comes from the
     * workflowDefJobConfigId parameter, not from SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID as in
     * the other node handlers.
     */
    public DynamicResponse removeJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = null;
        
        // get the wf def job config
        Long workflowDefinitionJobConfigId = Form.getId(request, "workflowDefJobConfigId");
        // A missing id and an id that restores nothing are reported as separate translated errors,
        // both under the "workflowDef" field key, and either one stops the removal.
        if (workflowDefinitionJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigNotSelectedRemoveError"));
        }
        else {
            workflowDefinitionJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(workflowDefinitionJobConfigId);
            if (workflowDefinitionJobConfig == null) {
                errors.addFieldError("workflowDef", 
                        TranslateMessage.translate("JobConfigNotFoundRemoveError"));
            }
        }

        if (errors.isEmpty()) {
            
            // The node is first detached from the definition and then deleted; both happen inside
            // the conversation, and commitAndClose persists them together.
            workflowDef.removeWorkflowDefinitionJobConfig(workflowDefinitionJobConfig);
            workflowDefinitionJobConfig.delete();
            
            conversation.commitAndClose();
            
            // On success the client is redirected to the definition view for this template, so a
            // browser refresh does not repeat the removal.
            result = new RedirectResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Errors forward rather than redirect so the errors attribute set just above reaches
            // editWorkflowDefinition in the same request.
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Shows the agent filter form for one node. It only validates the node id and changes nothing,
     * so it never commits.
     */
    public DynamicResponse editJobConfigAgentFilter(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        // Fetches the existing conversation with getConversation; it does not begin one, unlike
        // most other editing handlers here.
        getConversation(request);
        getWorkflowDefinition(request, true);
            
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        Long wfDefJobConfigId = Form.getId(
                request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", TranslateMessage.translate("JobConfigNotSelectedEditError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                        TranslateMessage.translate("JobConfigNotFoundEditError"));
            }
        }
        
        if (errors.isEmpty()) {
            // With an empty error list the node is non-null, since every path that leaves it null
            // also adds an error; the null check leads to a plain redirect to the edit page.
            if (wfDefJobConfig == null) {
                result = new RedirectResponse(methodUrl("editWorkflowDefinition"));
            }
            else {
                // The node object and the agent filter flag are put on the request before
                // forwarding to the edit page.
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
                request.setAttribute(DISPLAY_AGENT_FILTER_FORM, Boolean.TRUE);
                result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
        
    }

    
    /**
     * Prepares the job settings form for one node; it validates only the id and changes nothing in
     * the conversation.
     */
    public DynamicResponse editJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;

        FormErrors errors = new FormErrors();
        
        getOrBeginConversation(request);
        
        getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        // get the wf def job config
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDefJobConfigId", 
                    TranslateMessage.translate("JobConfigNotSelectedEditError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            // The error text includes the requested id: an id of 42 that restores nothing gives
            // JobConfigLoadIdError with the argument "42".
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDefJobConfigId", 
                        TranslateMessage.translate("JobConfigLoadIdError", 
                                new Long(wfDefJobConfigId).toString()));
            }
        }
        
        if (errors.isEmpty() && wfDefJobConfig != null) {
            request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
            // Loads the full lists the job form draws on: pre-condition scripts, agent pools,
            // agents and work-dir scripts.
            setRequestAttributesForJobEditing(request);
        }
        else {
            request.setAttribute("errors", errors);
            // On error the raw workflowDefJobConfigId parameter is echoed as a request attribute,
            // together with the errors.
            request.setAttribute("workflowDefJobConfigId", Form.get(request, "workflowDefJobConfigId"));
        }
        
        // The form flag depends only on whether the node resolved, not on the error branch taken
        // above.
        if (wfDefJobConfig != null) {
            request.setAttribute(DISPLAY_JOB_CONFIG_FORM, Boolean.TRUE);
        }
        // The definition is put on the request on every outcome, so the edit page has it whether
        // or not the node was found.
        request.setAttribute("workflowDef", workflowDef);
        
        result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        
        return result;
    }
    
    
    /**
     * Applies edited settings to an existing node: agent pool, work directory, pre-condition
     * script, workflow lock and cleanup choice. Success commits and redirects; errors forward to
     * editJobConfig.
     */
    public DynamicResponse saveJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        
        Conversation conversation = getOrBeginConversation(request);
        
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        JobPreConditionScript preConditionScript = null;
        
        // get the wf def job config
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // get cleanup configure
        String cleanupEnumName = Form.get(request, "cleanupConfig");
        // A missing cleanupConfig parameter means NEVER. Any other text must match a constant name
        // exactly, since Enum.valueOf throws IllegalArgumentException otherwise, and this happens
        // before any of the validation below.
        WorkflowDefinitionJobConfigCleanupEnum cleanup = (cleanupEnumName == null)
            ? WorkflowDefinitionJobConfigCleanupEnum.NEVER
            : WorkflowDefinitionJobConfigCleanupEnum.valueOf(cleanupEnumName);
        
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDefJobConfigId", 
                    TranslateMessage.translate("JobConfigNotSelectedEditError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDefJobConfigId", 
                        TranslateMessage.translate("JobConfigLoadIdError", 
                                new Long(wfDefJobConfigId).toString()));
            }
        }
        
        // A pre-condition script is mandatory: a missing id and an id that restores nothing are
        // both errors under jobPreConditionId, and the second includes the id in its message.
        if (preConditionScriptId == null) {
            errors.addFieldError("jobPreConditionId", 
                    TranslateMessage.translate("JobConfigPreConditionError"));
        }
        else {
            preConditionScript = JobPreConditionScriptFactory.getInstance()
                .restore(preConditionScriptId);
            if (preConditionScript == null) {
                errors.addFieldError("jobPreConditionId", 
                        TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                new Long(preConditionScriptId).toString()));
            }
        }
        
        // Settings are applied only when both the node and the script resolved. The agent pool and
        // work-dir helpers receive the same FormErrors and may add to it, which is why errors is
        // checked a second time before committing.
        if (errors.isEmpty()) {

            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfig, request, errors, "agentPoolId", true);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", true, wfDefJobConfig);
            
            // These three setters run even if one of the helpers has just added an error, because
            // they sit in the same block and are not gated on a second check.
            wfDefJobConfig.setJobPreConditionScript(preConditionScript);
            wfDefJobConfig.setJobLockForWorkflow(lockForWorkflow);
            wfDefJobConfig.setCleanupChoice(cleanup);
        }
        
        if (errors.isEmpty()) {
            
            // Reached only with an empty error list after both validation passes, so the commit
            // never runs when a helper has reported a problem.
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false)) 
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            if (wfDefJobConfig != null) {
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
                setRequestAttributesForJobEditing(request);
                // On error, when the node is known, the node, the lookup lists and the job form
                // flag are restored so the form can be shown again with its messages.
                request.setAttribute(DISPLAY_JOB_CONFIG_FORM, Boolean.TRUE);
            }
            
            request.setAttribute("errors", errors);

            request.setAttribute("jobConfigId", Form.get(request, "jobConfigId"));
            request.setAttribute("workflowDef", workflowDef);
            
            // Errors forward to editJobConfig, which reads the node id again, rebuilds its
            // attributes and forwards on to the edit page; the errors set here stay on the request
            // through that hop.
            result = new ForwardResponse(methodUrl("editJobConfig"));
        }
        
        return result;
    }
    
    
    /**
     * Adds a new node after an existing parent node. A request whose method is not exactly "POST"
     * only validates the parent and redisplays the add form; a POST also builds the new node from
     * the chosen job config and settings.
     */
    public DynamicResponse insertJobConfigAfter(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation   = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig parentWfDefJobConfig = null;
        WorkflowDefinitionJobConfig wfDefJobConfigToAdd = null;
        
        JobPreConditionScript preConditionScript = null;
        
        // get the wf def job config
        Long parentWfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        // get the selected job config
        Long jobConfigToAddId = Form.getId(request, "jobConfigId");
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // get cleanup configure
        String cleanupEnumName = Form.get(request, "cleanupConfig");
        WorkflowDefinitionJobConfigCleanupEnum cleanup = (cleanupEnumName == null)
            ? WorkflowDefinitionJobConfigCleanupEnum.NEVER
            : WorkflowDefinitionJobConfigCleanupEnum.valueOf(cleanupEnumName);
        
        // The parent comes from the selected-node parameter; if it is missing or unknown, the
        // error goes under "workflowDef" and the add form is not flagged on the redisplay.
        if (parentWfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigInsertAfterError"));
        }
        else {
            parentWfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(parentWfDefJobConfigId);
            if (parentWfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                        TranslateMessage.translate("JobConfigParentNotFoundError", 
                                new Long(parentWfDefJobConfigId).toString()));
            }
        }

        // compareTo is case sensitive, so only the exact string "POST" counts as a submission
        // here, whereas insertJobConfigBefore and insertEndJobConfig use equalsIgnoreCase.
        if ("POST".compareTo(request.getMethod()) == 0) {
            
            // save the job config if the form was submitted
            
            if (jobConfigToAddId == null) {
                errors.addFieldError("jobConfigId", 
                        TranslateMessage.translate("JobConfigSelectError"));
            }
            else {
                JobConfig jobConfigToAdd = JobConfigFactory.getInstance()
                    .restore(jobConfigToAddId);
                if (jobConfigToAdd == null) {
                    errors.addFieldError("jobConfigId", 
                            TranslateMessage.translate("JobConfigNotFoundError", 
                                    new Long(jobConfigToAddId).toString()));
                }
                else {
                    // The new node is built against this definition, but it is not placed in the
                    // graph until the insert call below and is not saved until store.
                    wfDefJobConfigToAdd = new WorkflowDefinitionJobConfig(workflowDef, jobConfigToAdd);
                }
            }
            
            if (preConditionScriptId == null) {
                errors.addFieldError("jobPreConditionId", 
                        TranslateMessage.translate("JobConfigPreConditionError"));
            }
            else {
                preConditionScript = JobPreConditionScriptFactory.getInstance()
                    .restore(preConditionScriptId);
                if (preConditionScript == null) {
                    errors.addFieldError("jobPreConditionId", 
                            TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                    new Long(preConditionScriptId).toString()));
                }
            }
        }
        
        // The new node is non-null only after a POST with a valid job config, so on a GET this
        // block and the insert are both skipped and the request falls through to the redisplay.
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfigToAdd, request, errors, "agentPoolId", true);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", true, wfDefJobConfigToAdd);
            
            wfDefJobConfigToAdd.setJobPreConditionScript(preConditionScript);
            wfDefJobConfigToAdd.setJobLockForWorkflow(lockForWorkflow);
            wfDefJobConfigToAdd.setCleanupChoice(cleanup);
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // no errors and job config has been filled out
            
            // insert the job into the workflow
            workflowDef.insertWorkflowDefinitionJobConfigAfter(wfDefJobConfigToAdd, parentWfDefJobConfig);
            
            // save the wf def job config
            wfDefJobConfigToAdd.store();
            
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // there were errors or the job config has not been filled out
            // forward back to the edit workflow (in edit mode) page
            
            if (parentWfDefJobConfig != null) {
                // The job configs offered are those the definition reports as acceptable, not
                // every job config.
                JobConfig[] runnableJC = workflowDef.getAcceptableJobConfigs();
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, parentWfDefJobConfig);
                request.setAttribute("jobConfigList", runnableJC);
                setRequestAttributesForJobEditing(request);
                request.setAttribute(DISPLAY_ADD_JOB_FORM, Boolean.TRUE);
            }
            
            request.setAttribute("errors", errors);

            // The submitted ids are echoed back so the form keeps the user's choices: jobConfigId
            // as raw text and jobPreConditionId parsed as a Long.
            request.setAttribute("jobConfigId", Form.get(request, "jobConfigId"));
            request.setAttribute("jobPreConditionId", Form.getId(request, "jobPreConditionId"));
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }

        return result;
    }
    
    
    /**
     * Adds a new node before a selected child node. It follows the same GET and POST flow as
     * insertJobConfigAfter, with the selected node as the child and its own error keys.
     */
    public DynamicResponse insertJobConfigBefore(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig childWfDefJobConfig = null;
        WorkflowDefinitionJobConfig wfDefJobConfigToAdd = null;
        JobPreConditionScript preConditionScript = null;
        
        // get the wf def job config
        Long childWfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        // get the selected job config
        Long jobConfigToAddId = Form.getId(request, "jobConfigId");
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // get cleanup configure
        String cleanupEnumName = Form.get(request, "cleanupConfig");
        WorkflowDefinitionJobConfigCleanupEnum cleanup = (cleanupEnumName == null)
            ? WorkflowDefinitionJobConfigCleanupEnum.NEVER
            : WorkflowDefinitionJobConfigCleanupEnum.valueOf(cleanupEnumName);
        
        if (childWfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigInsertBeforeError"));
        }
        else {
            childWfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(childWfDefJobConfigId);
            if (childWfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                        TranslateMessage.translate("JobConfigChildNotFoundError", 
                                new Long(childWfDefJobConfigId).toString()));
            }
        }

        // equalsIgnoreCase accepts the method name in any letter case, unlike the compareTo checks
        // in the after, root and split handlers.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            
            // save the job config if the form was submitted
            
            if (jobConfigToAddId == null) {
                errors.addFieldError("jobConfigId", 
                        TranslateMessage.translate("JobConfigSelectError"));
            }
            else {
                JobConfig jobConfigToAdd = JobConfigFactory.getInstance()
                    .restore(jobConfigToAddId);
                if (jobConfigToAdd == null) {
                    errors.addFieldError("jobConfigId", 
                            TranslateMessage.translate("JobConfigNotFoundError", 
                                    new Long(jobConfigToAddId).toString()));
                }
                else {
                    wfDefJobConfigToAdd = new WorkflowDefinitionJobConfig(workflowDef, jobConfigToAdd);
                }
            }
            
            if (preConditionScriptId == null) {
                errors.addFieldError("jobPreConditionId", 
                        TranslateMessage.translate("JobConfigPreConditionError"));
            }
            else {
                preConditionScript = JobPreConditionScriptFactory.getInstance()
                    .restore(preConditionScriptId);
                if (preConditionScript == null) {
                    errors.addFieldError("jobPreConditionId", 
                            TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                    new Long(preConditionScriptId).toString()));
                }
            }
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfigToAdd, request, errors, "agentPoolId", true);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", true, wfDefJobConfigToAdd);
            
            wfDefJobConfigToAdd.setJobPreConditionScript(preConditionScript);
            wfDefJobConfigToAdd.setJobLockForWorkflow(lockForWorkflow);
            wfDefJobConfigToAdd.setCleanupChoice(cleanup);
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // no errors and job config has been filled out
            
            // insert the job into the workflow
            workflowDef.insertWorkflowDefinitionJobConfigBefore(wfDefJobConfigToAdd, childWfDefJobConfig);
            
            // save the wf def job config
            wfDefJobConfigToAdd.store();
            
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // there were errors or the job config has not been filled out
            // forward back to the edit workflow (in edit mode) page
            
            if (childWfDefJobConfig != null) {
                JobConfig[] runnableJC = workflowDef.getAcceptableJobConfigs();
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, childWfDefJobConfig);
                request.setAttribute("jobConfigList", runnableJC);
                setRequestAttributesForJobEditing(request);
                request.setAttribute(DISPLAY_INSERT_JOB_FORM, Boolean.TRUE);
            }
            
            // isRootJob is true when the selected child's vertex has no ancestor in the
            // definition's graph; it is set on every redisplay, not only when the child was found.
            request.setAttribute("isRootJob", !workflowDef.getVertex(childWfDefJobConfig).hasAncestor());
            request.setAttribute("errors", errors);
            request.setAttribute("jobConfigId", Form.get(request, "jobConfigId"));
            request.setAttribute("jobPreConditionId", Form.getId(request, "jobPreConditionId"));
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }

        return result;
    }
    
    
    /**
     * Adds a new root node. There is no selected node to look up, so only the job config and the
     * pre-condition script are validated.
     */
    public DynamicResponse insertRootJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation   = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig wfDefJobConfigToAdd = null;
        
        JobPreConditionScript preConditionScript = null;
        
        // get the selected job config
        Long jobConfigToAddId = Form.getId(request, "jobConfigId");
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // get cleanup configure
        String cleanupEnumName = Form.get(request, "cleanupConfig");
        WorkflowDefinitionJobConfigCleanupEnum cleanup = (cleanupEnumName == null)
            ? WorkflowDefinitionJobConfigCleanupEnum.NEVER
            : WorkflowDefinitionJobConfigCleanupEnum.valueOf(cleanupEnumName);
        
        // Only the exact method string "POST" triggers validation and creation; any other request
        // only shows the insert-root form.
        if ("POST".compareTo(request.getMethod()) == 0) {

            // save the job config if the form was submitted
            
            if (jobConfigToAddId == null) {
                errors.addFieldError("jobConfigId", 
                        TranslateMessage.translate("JobConfigSpecifiedError"));
            }
            else {
                JobConfig jobConfigToAdd = JobConfigFactory.getInstance()
                    .restore(jobConfigToAddId);
                if (jobConfigToAdd == null) {
                    errors.addFieldError("jobConfigId", 
                        TranslateMessage.translate("JobConfigNotFoundError", 
                                new Long(jobConfigToAddId).toString()));
                }
                else {
                    wfDefJobConfigToAdd = new WorkflowDefinitionJobConfig(workflowDef, jobConfigToAdd);
                }
            }
            
            if (preConditionScriptId == null) {
                errors.addFieldError("jobPreConditionId", 
                        TranslateMessage.translate("JobConfigPreConditionError"));
            }
            else {
                preConditionScript = JobPreConditionScriptFactory.getInstance()
                    .restore(preConditionScriptId);
                if (preConditionScript == null) {
                    errors.addFieldError("jobPreConditionId", 
                            TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                    new Long(preConditionScriptId).toString()));
                }
            }
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            // Passes false as the last argument to both the agent pool and the work-dir helpers,
            // where every other insert handler passes true.
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfigToAdd, request, errors, "agentPoolId", false);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", false, wfDefJobConfigToAdd);
            
            wfDefJobConfigToAdd.setJobPreConditionScript(preConditionScript);
            wfDefJobConfigToAdd.setJobLockForWorkflow(lockForWorkflow);
            wfDefJobConfigToAdd.setCleanupChoice(cleanup);
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            
            // insertRootWorkflowDefinitionJobConfig places the node with no reference node; store
            // and commit follow in the same order as the other inserts.
            workflowDef.insertRootWorkflowDefinitionJobConfig(wfDefJobConfigToAdd);
            wfDefJobConfigToAdd.store();
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // forward back to the edit workflow (in edit mode) page
            
            request.setAttribute("jobConfigId", Form.get(request, "jobConfigId"));
            request.setAttribute("jobPreConditionId", Form.getId(request, "jobPreConditionId"));
            
            JobConfig[] runnableJC = workflowDef.getAcceptableJobConfigs();
            // isRootJob is always true on this path, and the insert-root form flag and the lists
            // are set whatever the errors.
            request.setAttribute("isRootJob", true);
            request.setAttribute("jobConfigList", runnableJC);
            setRequestAttributesForJobEditing(request);
            request.setAttribute(DISPLAY_INSERT_ROOT_JOB_FORM, Boolean.TRUE);
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Appends a new node with no reference node. The flow matches insertRootJobConfig except that
     * the helpers get true and isRootJob depends on whether the definition has jobs.
     */
    public DynamicResponse insertEndJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig wfDefJobConfigToAdd = null;
        
        JobPreConditionScript preConditionScript = null;
        
        // get the selected job config
        Long jobConfigToAddId = Form.getId(request, "jobConfigId");
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // get cleanup configure
        String cleanupEnumName = Form.get(request, "cleanupConfig");
        WorkflowDefinitionJobConfigCleanupEnum cleanup = (cleanupEnumName == null)
            ? WorkflowDefinitionJobConfigCleanupEnum.NEVER
            : WorkflowDefinitionJobConfigCleanupEnum.valueOf(cleanupEnumName);
        
        // Accepts the method name in any letter case; other methods only lead to the redisplay
        // below.
        if ("POST".equalsIgnoreCase(request.getMethod())) {

            // save the job config if the form was submitted
            
            if (jobConfigToAddId == null) {
                errors.addFieldError("jobConfigId", 
                        TranslateMessage.translate("JobConfigSpecifiedError"));
            }
            else {
                JobConfig jobConfigToAdd = JobConfigFactory.getInstance()
                    .restore(jobConfigToAddId);
                if (jobConfigToAdd == null) {
                    errors.addFieldError("jobConfigId", 
                            TranslateMessage.translate("JobConfigNotFoundError", 
                                    new Long(jobConfigToAddId).toString()));
                }
                else {
                    wfDefJobConfigToAdd = new WorkflowDefinitionJobConfig(workflowDef, jobConfigToAdd);
                }
            }
            
            if (preConditionScriptId == null) {
                errors.addFieldError("jobPreConditionId", 
                        TranslateMessage.translate("JobConfigPreConditionError"));
            }
            else {
                preConditionScript = JobPreConditionScriptFactory.getInstance()
                    .restore(preConditionScriptId);
                if (preConditionScript == null) {
                    errors.addFieldError("jobPreConditionId", 
                            TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                    new Long(preConditionScriptId).toString()));
                }
            }
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfigToAdd, request, errors, "agentPoolId", true);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", true, wfDefJobConfigToAdd);
            
            wfDefJobConfigToAdd.setJobPreConditionScript(preConditionScript);
            wfDefJobConfigToAdd.setJobLockForWorkflow(lockForWorkflow);
            wfDefJobConfigToAdd.setCleanupChoice(cleanup);
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            
            // No reference node is needed: the definition decides where the end node goes, then
            // the node is stored and the conversation committed.
            workflowDef.insertEndWorkflowDefinitionJobConfig(wfDefJobConfigToAdd);
            wfDefJobConfigToAdd.store();
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // forward back to the edit workflow (in edit mode) page
            
            request.setAttribute("isRootJob", workflowDef.getWorkflowJobConfigArray().length == 0);
            // The isRootJob flag set just above is true only when the definition holds no jobs,
            // for example an empty job array gives true and one existing job gives false.
            request.setAttribute("jobConfigId", Form.get(request, "jobConfigId"));
            request.setAttribute("jobPreConditionId", Form.getId(request, "jobPreConditionId"));
            
            JobConfig[] runnableJC = workflowDef.getAcceptableJobConfigs();
            request.setAttribute("jobConfigList", runnableJC);
            setRequestAttributesForJobEditing(request);
            request.setAttribute(DISPLAY_INSERT_END_JOB_FORM, Boolean.TRUE);
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Adds a new node as a split of the selected node. All POST validation is nested inside the
     * branch where that node resolved, so a missing or unknown node skips every job-config and
     * script check.
     */
    public DynamicResponse splitJobConfig(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        WorkflowDefinition workflowDef = getWorkflowDefinition(request, true);
        
        WorkflowDefinitionJobConfig splitWfDefJobConfig = null;
        WorkflowDefinitionJobConfig wfDefJobConfigToAdd = null;
        
        JobPreConditionScript preConditionScript = null;
        
        // get the wf def job config
        Long splitWfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        // get the selected job config
        Long jobConfigToAddId = Form.getId(request, "jobConfigId");
        
        // get the pre-condition script
        Long preConditionScriptId = Form.getId(request, "jobPreConditionId");
        
        // get the work dir script
        String workDirStr = Form.get(request, "workDirScriptId");
        
        // get whether the job is locked for workflow
        boolean lockForWorkflow = Form.getBoolean(request, "lockForWorkflow");
        
        // Missing and unknown split nodes get their own translated errors under "workflowDef"; the
        // unknown case carries no id argument, unlike the other handlers.
        if (splitWfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigSplitSelectError"));
        }
        else {
            splitWfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(splitWfDefJobConfigId);
            if (splitWfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                        TranslateMessage.translate("JobConfigSplitNotFoundError"));
            }
            else {

                // Exact-case "POST" check, nested one level deeper than in the other insert
                // handlers so it runs only with a known split node.
                if ("POST".compareTo(request.getMethod()) == 0) {

                    // save the job config if the form was submitted
                    
                    if (jobConfigToAddId == null) {
                        errors.addFieldError("jobConfigId", 
                                TranslateMessage.translate("JobConfigSelectError"));
                    }
                    else {
                        JobConfig jobConfigToAdd = JobConfigFactory.getInstance()
                            .restore(jobConfigToAddId);
                        if (jobConfigToAdd == null) {
                            errors.addFieldError("jobConfigId", 
                                    TranslateMessage.translate("JobConfigNotFoundError", 
                                            new Long(jobConfigToAddId).toString()));
                        }
                        else {
                            wfDefJobConfigToAdd = new WorkflowDefinitionJobConfig(workflowDef, jobConfigToAdd);
                        }
                    }
                    
                    if (preConditionScriptId == null) {
                        errors.addFieldError("jobPreConditionId", 
                                TranslateMessage.translate("JobConfigPreConditionError"));
                    }
                    else {
                        preConditionScript = JobPreConditionScriptFactory.getInstance()
                            .restore(preConditionScriptId);
                        if (preConditionScript == null) {
                            errors.addFieldError("jobPreConditionId", 
                                    TranslateMessage.translate("JobConfigPreConditionNotFoundError", 
                                            new Long(preConditionScriptId).toString()));
                        }
                    }
                }
            }
        }
        
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
            // set agent pool
            AgentPoolHelper agentPoolHelper = new AgentPoolHelper();
            agentPoolHelper.setJobAgentConfiguration(wfDefJobConfigToAdd, request, errors, "agentPoolId", true);
            
            WorkflowDefinitionWorkDirHelper workDirHelper = new WorkflowDefinitionWorkDirHelper();
            workDirHelper.setJobWorkDirConfiguration(workDirStr, errors, "workDirScriptId", true, wfDefJobConfigToAdd);
            
            wfDefJobConfigToAdd.setJobPreConditionScript(preConditionScript);
            wfDefJobConfigToAdd.setJobLockForWorkflow(lockForWorkflow);
        }
        
        // The split node is non-null here because the new node can only have been built inside the
        // branch where it resolved; the new node is split in, stored, then committed.
        if (errors.isEmpty() && wfDefJobConfigToAdd != null) {
        
            // no errors and job config has been filled out
            
            // insert the job into the workflow
            workflowDef.splitWorkflowDefinitionJobConfig(wfDefJobConfigToAdd, 
                splitWfDefJobConfig);
            
            // save the wf def job config
            wfDefJobConfigToAdd.store();
            
            conversation.commitAndClose();
            
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            // there were errors or the job config has not been filled out
            // forward back to the edit workflow (in edit mode) page
            
            if (splitWfDefJobConfig != null) {
                JobConfig[] runnableJC = workflowDef.getAcceptableJobConfigs();
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, splitWfDefJobConfig);
                request.setAttribute("jobConfigList", runnableJC);
                setRequestAttributesForJobEditing(request);
                request.setAttribute(DISPLAY_SPLIT_JOB_FORM, Boolean.TRUE);
                // isRootJob is set only when the split node resolved, and reflects whether that
                // node's vertex has an ancestor.
                request.setAttribute("isRootJob", !workflowDef.getVertex(splitWfDefJobConfig).hasAncestor());
            }
            
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }

        return result;
    }
    
    
    /**
     * Shows the iteration form for one node and fills it from the node's current plan; nothing is
     * changed or committed.
     */
    public DynamicResponse iterateJobConfig(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        getOrBeginConversation(request);
        getWorkflowDefinition(request, true);
            
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDefJobConfigId", 
                TranslateMessage.translate("JobConfigIterateSelectError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDefJobConfigId", 
                    TranslateMessage.translate("JobConfigIterateNotFoundError", 
                            new Long(wfDefJobConfigId).toString()));
            }
        }
        
        // The remove button defaults to hidden and is turned on below only when the node already
        // has a plan.
        request.setAttribute("showRemoveButton", Boolean.FALSE);
        
        if (errors.isEmpty()) {
            JobIterationPlan plan = wfDefJobConfig.getJobIterationPlan();
            
            request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
            request.setAttribute(DISPLAY_ITERATE_JOB_FORM, Boolean.TRUE);
            
            // Defaults to "Fixed", so a node with no plan shows the fixed form. The instanceof
            // chain then checks AgentPool, Property and Fixed in that order and copies that type's
            // own settings; a plan of any other class keeps "Fixed" with no type-specific fields.
            String iterationType = "Fixed";
            
            if (plan instanceof AgentPoolJobIterationPlan) {
                AgentPoolJobIterationPlan agentPoolPlan = (AgentPoolJobIterationPlan) plan;
                
                iterationType = "AgentPool";
                request.setAttribute("requireAllAgents", agentPoolPlan.isRequiringAllAgents());
            }
            else if (plan instanceof PropertyJobIterationPlan) {
                PropertyJobIterationPlan propertyPlan = (PropertyJobIterationPlan) plan;
                
                iterationType = "Property";
                request.setAttribute("propertyName", propertyPlan.getPropertyName());
                request.setAttribute("runningOnUniqueAgents", propertyPlan.isRunningOnUniqueAgents());
            }
            else if (plan instanceof FixedJobIterationPlan) {
                FixedJobIterationPlan fixedPlan = (FixedJobIterationPlan) plan;
                
                iterationType = "Fixed";
                request.setAttribute("iterations", fixedPlan.getIterations());
                request.setAttribute("runningOnUniqueAgents", fixedPlan.isRunningOnUniqueAgents());
            }
            
            request.setAttribute("iterationType", iterationType);
            request.setAttribute("errors", errors);
            // The parallel settings come from the common JobIterationPlan interface, so they are
            // copied for any plan type, and only here is the remove button shown.
            if (plan != null) {
                request.setAttribute("isParallel", plan.isParallelIteration());
                request.setAttribute("maxParallelJobs", plan.getMaxParallelJobs());
                request.setAttribute("showRemoveButton", Boolean.TRUE);
            }
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        else {
            request.setAttribute("errors", errors);
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Validates and replaces a node's iteration plan, or removes it when the removeJobIteration
     * parameter is present, then commits and redirects.
     */
    public DynamicResponse saveJobIterationPlan(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        WorkflowTemplate workflowTemplate = getWorkflowTemplate(request, true);
        getWorkflowDefinition(request, true);
        
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDefJobConfigId", 
                TranslateMessage.translate("JobConfigIterateSelectError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDefJobConfigId", 
                    TranslateMessage.translate("JobConfigIterateNotFoundError", 
                            new Long(wfDefJobConfigId).toString()));
            }
        }
        
        // get parallel boolean
        boolean isParallel = Form.getBoolean(request, "isParallel");
        Integer maxParallelJobs = Form.getInteger(request, "maxParallelJobs");
        
        // Only with isParallel set is maxParallelJobs checked: 4 and -1 pass, -2 and 0 are
        // rejected, and a missing value is a required error. Without isParallel any submitted
        // value is replaced by -1.
        if (isParallel) {
            
            if (maxParallelJobs == null) {
                errors.addFieldError("maxParallelJobs", 
                    TranslateMessage.translate("JobConfigMaxRequiredError"));
            }
            else if (maxParallelJobs < -1) {
                errors.addFieldError("maxParallelJobs", 
                    TranslateMessage.translate("JobConfigMaxIntError"));
            }
            else if (maxParallelJobs == 0) {
                errors.addFieldError("maxParallelJobs", 
                    TranslateMessage.translate("JobConfigMaxZeroError"));
            }
        }
        else {
            maxParallelJobs = -1;
        }
        
        // The iterationType parameter picks the plan class, and an unknown or missing type is an
        // error. A new plan is built and set on the node only when no error has been recorded so
        // far, which includes the max-parallel errors above.
        String iterationType = Form.get(request, "iterationType");
        if ("Fixed".equals(iterationType)) {
            Integer iterations = Form.getInteger(request, "iterations");
            
            // iterations must be at least 1: a missing value gives JobConfigIterationError, 0 or
            // -3 give JobConfigIterationZeroError, and 3 builds a FixedJobIterationPlan of 3.
            if (iterations == null) {
                errors.addFieldError("iterations", 
                    TranslateMessage.translate("JobConfigIterationError"));
            }
            else if (iterations < 1) {
                errors.addFieldError("iterations", 
                    TranslateMessage.translate("JobConfigIterationZeroError"));
            }
            
            boolean runningOnUniqueAgents = Form.getBoolean(request, "runningOnUniqueAgents");
        
            if (errors.isEmpty()) {
                FixedJobIterationPlan iterationPlan = new FixedJobIterationPlan(iterations);
                iterationPlan.setParallelIteration(isParallel);
                iterationPlan.setMaxParallelJobs(maxParallelJobs);
                iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                
                wfDefJobConfig.setJobIterationPlan(iterationPlan);
            }
        }
        else if ("AgentPool".equals(iterationType)) {
            
            // Agent pool plans take no iteration count and no unique-agents flag, only whether all
            // agents are required.
            boolean requireAllAgents = Form.getBoolean(request, "requireAllAgents");
            
            if (errors.isEmpty()) {
                AgentPoolJobIterationPlan iterationPlan = new AgentPoolJobIterationPlan();
                iterationPlan.setParallelIteration(isParallel);
                iterationPlan.setMaxParallelJobs(maxParallelJobs);
                iterationPlan.setRequiringAllAgents(requireAllAgents);
                
                wfDefJobConfig.setJobIterationPlan(iterationPlan);
            }
        }
        else if ("Property".equals(iterationType)) {
        
            String propertyName = Form.get(request, "propertyName");
            
            // StringUtils.isBlank rejects null, empty and whitespace-only names alike, so "  " is
            // an error.
            if (StringUtils.isBlank(propertyName)) {
                errors.addFieldError("propertyName", TranslateMessage.translate("LibraryWorkflowIterationPropertyNameMessage"));
            }
            
            boolean runningOnUniqueAgents = Form.getBoolean(request, "runningOnUniqueAgents");
            
            if (errors.isEmpty()) {
                PropertyJobIterationPlan iterationPlan = new PropertyJobIterationPlan(propertyName);
                iterationPlan.setParallelIteration(isParallel);
                iterationPlan.setMaxParallelJobs(maxParallelJobs);
                iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                
                wfDefJobConfig.setJobIterationPlan(iterationPlan);
            }
        }
        else {
            errors.addFieldError("iterationType", TranslateMessage.translate("JobConfigIterationTypeError"));
        }
        
        // Only for requests whose method is not exactly "POST" are the node's current plan values
        // copied to the request as strings.
        if (wfDefJobConfig != null 
                && "POST".compareTo(request.getMethod()) != 0) {
            
            JobIterationPlan plan = wfDefJobConfig.getJobIterationPlan();
            request.setAttribute("iterations", String.valueOf(plan.getIterations()));
            request.setAttribute("maxParallelJobs", String.valueOf(plan.getMaxParallelJobs()));
            request.setAttribute("isParallel", String.valueOf(plan.isParallelIteration()));
            request.setAttribute("runningOnUniqueAgents", String.valueOf(plan.isRunningOnUniqueAgents()));
        }

        
        // The new plan was already set on the node above. removeJobIteration clears it only after
        // validation has passed, so removing a plan still needs a valid form submission.
        if (errors.isEmpty()) {
            if (request.getParameter("removeJobIteration") != null) {
                wfDefJobConfig.setJobIterationPlan(null);
            }
            
            conversation.commitAndClose();
        
            result = new RedirectTopResponse(methodUrl("viewWorkflowDefinition", false))
                .addParam("workflowTemplateId", workflowTemplate.getId());
        }
        else {
            if (wfDefJobConfig != null) {
                // The remove button reflects whether the node has a plan at this point, which is
                // its stored plan because no new plan is set when errors exist.
                request.setAttribute("showRemoveButton", wfDefJobConfig.getJobIterationPlan() != null);
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
                request.setAttribute(DISPLAY_ITERATE_JOB_FORM, Boolean.TRUE);
            }
            
            // Every submitted field is echoed back as raw text so the form can be redisplayed with
            // what was entered rather than with stored values.
            request.setAttribute("iterationType", Form.get(request, "iterationType"));
            request.setAttribute("errors", errors);
            request.setAttribute("iterations", Form.get(request, "iterations"));
            request.setAttribute("maxParallelJobs", Form.get(request, "maxParallelJobs"));
            request.setAttribute("isParallel", Form.get(request, "isParallel"));
            request.setAttribute("runningOnUniqueAgents", Form.get(request, "runningOnUniqueAgents"));
            request.setAttribute("propertyName", Form.get(request, "propertyName"));
            request.setAttribute("requireAllAgents", Form.get(request, "requireAllAgents"));
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Shows the iteration properties form for one node; the node must exist and already have an
     * iteration plan.
     */
    public DynamicResponse editJobConfigIterationProps(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        getOrBeginConversation(request);
        getWorkflowDefinition(request, true);
            
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        JobIterationPlan iterationPlan = null;
        
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        Integer iteration = Form.getInteger(request, "iteration");
        
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                TranslateMessage.translate("JobConfigNotSelectedForPropError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigNotFoundForPropError"));
            }
            else {
                iterationPlan = wfDefJobConfig.getJobIterationPlan();
                // A node without a plan is an error under "workflowDef", and the props form is
                // still flagged on the error path.
                if (iterationPlan == null) {
                    errors.addFieldError("workflowDef",
                        TranslateMessage.translate("JobConfigNoIterationPlayError"));
                }
                else {
                    // With no iteration parameter and a plan of at least one iteration, the
                    // iteration defaults to 1; a plan with 0 iterations leaves it null.
                    if (iteration == null
                            && iterationPlan.getIterations() > 0) {
                        iteration = 1;
                    }
                }
            }
        }
        
        if (errors.isEmpty()) {
            // The plan object itself goes on the request with the node and the props form flag.
            request.setAttribute("iterationPlan", iterationPlan);
            request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
            request.setAttribute(DISPLAY_ITERATION_PROPS_FORM, Boolean.TRUE);
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        else {
            if (wfDefJobConfig != null) {
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
                request.setAttribute(DISPLAY_ITERATION_PROPS_FORM, Boolean.TRUE);
            }
            request.setAttribute("errors", errors);
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    
    
    /**
     * Rewrites the iteration names and per-iteration property values of a node's plan from the
     * submitted form, commits, and shows the same props form again.
     */
    public DynamicResponse saveJobConfigIterationProps(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        getWorkflowDefinition(request, true);
            
        WorkflowDefinitionJobConfig wfDefJobConfig = null;
        
        AbstractJobIterationPlan iterationPlan = null;
        
        Long wfDefJobConfigId = Form.getId(request, SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID);
        
        if (wfDefJobConfigId == null) {
            errors.addFieldError("workflowDef", 
                TranslateMessage.translate("JobConfigNotSelectedForPropError"));
        }
        else {
            wfDefJobConfig = WorkflowDefinitionJobConfigFactory.getInstance()
                .restore(wfDefJobConfigId);
            if (wfDefJobConfig == null) {
                errors.addFieldError("workflowDef", 
                    TranslateMessage.translate("JobConfigNotFoundForPropError"));
            }
            else {
                // Cast to AbstractJobIterationPlan for its clear and setter methods; a plan that
                // is not of that class throws ClassCastException here.
                iterationPlan = (AbstractJobIterationPlan) wfDefJobConfig.getJobIterationPlan();
                if (iterationPlan == null) {
                    errors.addFieldError("workflowDef",
                        TranslateMessage.translate("JobConfigNoIterationPlayError"));
                }
                else {
                    request.setAttribute("iterationPlan", iterationPlan);
                }
            }
        }
            
        // now get the iteration and property parameters
        String[] iterationParamNames = Form.getParameterNamesStartingWith(request, "iteration-name:").toArray(new String[0]);
        // Each parameter name carries an index after its prefix, for example iteration-name:2 and
        // prop-name:0.
        String[] propParamNames = Form.getParameterNamesStartingWith(request, "prop-name:").toArray(new String[0]);

        // clear runs before any setter, so everything written below is applied to a plan that has
        // just been cleared.
        if (iterationPlan != null) {
            // clear the current props
            iterationPlan.clear();
            
            // set the iteration names
            for (String iterationParamName : iterationParamNames) {
                // The suffix after the prefix must be an integer or parseInt throws
                // NumberFormatException; iteration-name:3 sets the name of iteration 3.
                int iteration = Integer.parseInt(iterationParamName.substring("iteration-name:".length()));
                String iterationName = Form.get(request, iterationParamName);
                iterationPlan.setIterationName(iteration, iterationName);
            }
            
            // set the prop names array
            String[] propNames = new String[propParamNames.length];
            for (String propParamName : propParamNames) {
                // prop-name suffixes index propNames directly, so they must run from 0 to count
                // minus 1: with two prop-name parameters, orders 0 and 1 fill the array and order
                // 2 throws ArrayIndexOutOfBoundsException.
                int propOrder = Integer.parseInt(propParamName.substring("prop-name:".length()));
                String propName = Form.get(request, propParamName);

                // set the prop name
                propNames[propOrder] = propName;
            }
            
            // set the iteration props
            for (int i = iterationParamNames.length; i > 0; i--) {
                
                // Iterations are walked from the count of iteration-name parameters down to 1, and
                // for each every property column p is read from prop-value:i:p; with 2 iterations
                // and 2 properties it reads 2:0, 2:1, 1:0, then 1:1.
                for (int p = 0; p < propNames.length; p++) {
                    String propValue = Form.get(request, "prop-value:" + i + ":" + p);
                    
                    // Each value becomes a Property named after column p and is set on iteration
                    // i, one call per iteration and column.
                    iterationPlan.setIterationProperty(i, new Property(propNames[p], null, propValue, false));
                }
            }
        }
        
        if (errors.isEmpty()) {
            // The plan was changed in place rather than replaced through setJobIterationPlan, and
            // the node is marked dirty before the commit.
            wfDefJobConfig.setDirty();
            // Uses commit rather than commitAndClose, unlike the other saves, and then forwards
            // back to the props form instead of redirecting.
            conversation.commit();
            
            request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
            request.setAttribute(DISPLAY_ITERATION_PROPS_FORM, Boolean.TRUE);
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        else {
            if (wfDefJobConfig != null) {
                request.setAttribute(SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG, wfDefJobConfig);
                request.setAttribute(DISPLAY_ITERATION_PROPS_FORM, Boolean.TRUE);
            }
            
            request.setAttribute("errors", errors);
            
            result = new ForwardResponse(methodUrl("editWorkflowDefinition"));
        }
        
        return result;
    }
    

    /**
     * Sets request attributes needed to edit a job config.
     */
    protected void setRequestAttributesForJobEditing(HttpServletRequest request) 
        throws Exception {
        
        // Each list is restored in full from its factory on every call, so every form display
        // reloads all pre-condition scripts, agent pools, agents and work-dir scripts; the agents
        // go under "agent_list", with an underscore unlike the other keys.
        request.setAttribute("jobPreConditionList", 
                JobPreConditionScriptFactory.getInstance().restoreAll());
        request.setAttribute("agentPoolList", 
                AgentPoolFactory.getInstance().restoreAll());
        request.setAttribute("agent_list", 
                AgentFactory.getInstance().restoreAll());
        request.setAttribute("workDirScriptList",
                WorkDirScriptFactory.getInstance().restoreAll());

    }

}
