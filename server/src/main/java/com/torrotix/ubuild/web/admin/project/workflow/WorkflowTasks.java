/*
 * Request handlers for administering a project's workflows: creating, editing, copying, activating
 * and deleting them, and editing their dependencies, triggers, properties and build
 * configurations. Each public handler takes the servlet request and response and returns a
 * DynamicResponse that forwards to a page or handler, redirects, or closes a popup. Multi-step
 * edits share state through a Conversation whose attributes hold the current workflow, trigger,
 * dependency, property, build configuration and template. The getWorkflow, getTrigger,
 * getDependency, getWorkflowProperty and getBuildConfiguration helpers restore these objects from
 * request ids and cache them. A typical flow is a new or edit handler that sets edit mode, then a
 * save handler that validates into FormErrors and either commits and closes the conversation or
 * forwards back with the errors; cancel handlers discard the work and close it.
 */
package com.torrotix.ubuild.web.admin.project.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.WithAnthillDependencies;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.TriggerFactory;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTrigger;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTriggerConditionEnum;
import com.torrotix.ubuild.domain.trigger.remoterequest.repository.RepositoryRequestTrigger;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowCreationException;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
import com.torrotix.ubuild.web.admin.project.TemplatePropertyReader;
import com.torrotix.ubuild.web.agentpool.AgentPoolHelper;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.project.WorkflowPropertyTaskHelper;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FieldError;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tasks for working with the workflows in a project.
 */
public class WorkflowTasks extends ProjectAdminSecured implements SecureTask, Trailable, ConversationLifecycleSupport {
    /* Class Globals */
    private static final Logger log = Logger.getLogger(WorkflowTasks.class);
    /**
     * Public string keys. Of this group, only SKIP_QUIET_PERIOD is read here, as the checkbox
     * parameter in saveWorkflow.
     */
    public static final String TASK = "task";
    public static final String TASK_INDEX = "taskIndex";
    public static final String TASK_ITERATOR = "taskIterator";
    public static final String TASK_2_INDEX = "task2index";
    public static final String ALAS_DISABLED = "alas_disabled";
    public static final String SKIP_QUIET_PERIOD = "skipQuietPeriod";
    public static final String SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG = "selectedWorkflowDefinitionJobConfig";
    public static final String SELECTED_WORKFLOW_DEFINITION_JOB_CONFIG_ID = "selectedWorkflowDefinitionJobConfigId";

    /* these are passed to refresh the task display area after the display becomes visible */
    public static final String DISPLAY_INSERT_ROOT_JOB_FORM = "displayInsertRootJobForm";
    public static final String DISPLAY_INSERT_END_JOB_FORM = "displayInsertEndJobForm";
    public static final String DISPLAY_ADD_JOB_FORM = "displayAddJobForm";
    public static final String DISPLAY_INSERT_JOB_FORM = "displayInsertJobForm";
    public static final String DISPLAY_ITERATE_JOB_FORM = "displayIterateJobForm";
    public static final String DISPLAY_ITERATION_PROPS_FORM = "displayIterationPropsForm";
    public static final String DISPLAY_SPLIT_JOB_FORM = "displaySplitJobForm";
    public static final String DISPLAY_JOB_CONFIG_FORM = "displayJobConfigForm";
    public static final String DISPLAY_AGENT_FILTER_FORM = "displayAgentFilterForm";

    /* keys for various attributes and params */
    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";

    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";

    /**
     * newTrigger compares a requested trigger class's simple name, not its fully qualified name,
     * with this value. On a non-originating workflow, that lets a PostProcessTrigger be created
     * even when the class does not implement RunWorkflowTriggerInterface.
     */
    private static final String POST_PROCESS_TRIGGER_CLASS = "PostProcessTrigger";

    /**
     * Return a Set of CodestationCompatibleProjects that includes this project and all 
     * dependent projects.
     */
    protected static Set<CodestationCompatibleProject> getAllDeps(final CodestationCompatibleProject depProj) {
        // Walks the dependency graph depth-first from depProj and gathers depProj plus every
        // project it reaches directly or transitively. For example, if A depends on B, and B
        // depends on C and A, the result is {A, B, C}. Callers test membership with contains, so
        // the result depends on the projects' equals and hashCode.
        Set<CodestationCompatibleProject> allDeps = new HashSet<CodestationCompatibleProject>();
        addAllDeps(allDeps, depProj);

        return allDeps;
    }

    /**
     * Utility method for getAllDeps
     */
    private static void addAllDeps(final Set<CodestationCompatibleProject> deps,
               final CodestationCompatibleProject depProj) {
        // Set.add returns false for a project already in the set, so it also serves as the visited
        // check. Revisiting a project stops the recursion, which lets cycles and shared
        // sub-dependencies end after one visit each.
        if (deps.add(depProj)) {
            // we haven't encountered this project so add its transitives
            Dependency[] trans = ((WithAnthillDependencies)depProj).getDependencyArray();
            for (Dependency tran : trans) {
                // Each dependency's target project is visited next, so the recursion depth grows
                // with the length of the longest dependency chain.
                addAllDeps(deps, tran.getDependency());
            }
        }
    }

    /**
     * Get a workflow from the conversation.
     * Workflow is required
     * @param request the http request to extract the workflow from
     * @return the Workflow from the request
     * @exception DynamicResponseException
     * @exception PersistenceException
     */
    public Workflow getWorkflow(HttpServletRequest request) 
    throws DynamicResponseException, PersistenceException {
        // Passes required = true, so a request with no workflow id and no cached workflow is
        // redirected to viewList instead of returning null.
        return getWorkflow(request, true);
    }

    /**
     * Get a workflow from the conversation, optionally throwing an error if not found.
     * @param request the http request
     * @param required whether the workflow is required
     * @return the workflow from the request. Will not be null if required is set to true.
     * @exception DynamicResponseException
     * @exception PersistenceException
     */
    public Workflow getWorkflow(HttpServletRequest request, boolean required) 
    throws DynamicResponseException, PersistenceException {
        // Starts a conversation when none exists, so this helper can be the first call in a
        // handler.
        Conversation conversation = getOrBeginConversation(request);
        // An explicit workflowId parameter wins over the cached workflow. A request without one
        // keeps using whatever workflow the conversation already holds.
        Long workflowId = Form.getId(request, "workflowId");
        Workflow result = (Workflow) conversation.getAttribute("workflow");
        
        // The workflow is restored only when the id differs from the cached one's id. Repeated
        // requests for the same workflow therefore keep the same in-conversation object, along
        // with any unsaved edits on it.
        if (workflowId != null && (result == null || !workflowId.equals(result.getId()))) {
            result = WorkflowFactory.getInstance().restore(workflowId);
            conversation.setAttribute("workflow", result);
        }

        // The DynamicResponseException carries a redirect to viewList. The calling handler is
        // abandoned and the user is sent to the list instead.
        if (required && result == null) {
            throw new DynamicResponseException(new RedirectResponse(methodUrl("viewList")));
        }

        // PROJECT_VIEW is asserted on every call, for cached workflows as well as freshly restored
        // ones. A workflow without a project skips this check.
        if (result != null) {
            Project project = result.getProject();
            if (project != null) {
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
        }

        return result;
    }

    /**
     * Get the workflow property from the request.
     * @param request The http request to extract the property from.
     * @return the WorkflowProperty from the request
     */
    private WorkflowProperty getWorkflowProperty(HttpServletRequest request) throws Exception {
        // The cached property takes precedence. The workflowPropSeq index is used only when
        // nothing is cached, so picking another property needs a conversation without the
        // workflowProp attribute.
        WorkflowProperty result = null;
        Conversation conversation = getConversation(request);
        result = (WorkflowProperty) conversation.getAttribute("workflowProp");
        Integer propSeq = Form.getIndex(request, "workflowPropSeq");
        if (result == null && propSeq != null) {
            Workflow workflow = this.getWorkflow(request, true);
            List<WorkflowProperty> properties = workflow.getPropertyList();
            // An index past the end of the list leaves the result null, and saveProperty treats
            // that as adding a new property. For example, with 3 properties, sequence 3 gives
            // null.
            if (propSeq < properties.size()) {
                result = properties.get(propSeq);
            }    
        }
        // Caches the found property so later requests in the same conversation edit the same
        // object, even without the index parameter.
        if (result != null) {
            conversation.setAttribute("workflowProp", result);
        }
        return result;
    }

    /**
     * Get a Dependency from the conversation.
     * @param request The http request to extract the Dependency from.
     * @return the Dependency from the request
     */
    private Dependency getDependency(HttpServletRequest request) throws Exception {
        Dependency result = null;

        Conversation conversation = getConversation(request);
        // Unlike getWorkflow, any buildProfileDependencyId in the request restores the dependency
        // from the factory. It replaces the cached object even when the ids match.
        Long dependencyId = Form.getId(request, "buildProfileDependencyId");
        result = (Dependency) conversation.getAttribute("buildProfileDependency");

        if (dependencyId != null) {
            result = DependencyFactory.getInstance().restore(dependencyId);
            conversation.setAttribute("buildProfileDependency", result);
        }

        // Throws when neither the request nor the conversation supplies a dependency, so callers
        // never get null back.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("DependencyMissingException"));
        }

        // The dependent side is cast to AnthillProject. Its build profile's workflow then replaces
        // the conversation's workflow, so later getWorkflow calls without a workflowId resolve to
        // the dependency's owning workflow.
        AnthillProject ahProject = (AnthillProject) result.getDependent();
        Workflow workflow = ahProject.getBuildProfile().getWorkflow();
        conversation.setAttribute("workflow", workflow);

        return result;
    }

    /**
     * Get a trigger from the conversation.
     * @param request The HTTP request to extract the trigger from.
     * @return the trigger from the request
     */
    public Trigger getTrigger(HttpServletRequest request) throws Exception {
        Trigger result = null;

        Conversation conversation = getConversation(request);
        // Follows the same cache-or-restore rule as getWorkflow. A triggerId is restored only when
        // it differs from the cached trigger's id.
        Long id = Form.getId(request, "triggerId");
        result = (Trigger) conversation.getAttribute("trigger");

        if (id != null && (result == null || !id.equals(result.getId()))) {
            result = TriggerFactory.getInstance().restore(id);
            conversation.setAttribute("trigger", result);
        }

        // A new trigger exists only in the conversation, put there by newTrigger. When that is
        // missing and no triggerId is given, this throws AttributeMissingException.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("TriggerNotFoundError"));
        }

        // Overwrites the conversation's workflow with the trigger's workflow, so a later
        // getWorkflow without a workflowId returns the workflow that owns this trigger.
        conversation.setAttribute("workflow", result.getWorkflow());

        return result;
    }

    /**
     * Get the breadcrumbs leading up to this location.
     * @param request the http request
     * @return a BreadCrumbTrail leading to this location
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Builds a best-effort trail: every lookup failure is swallowed, and when no project can
        // be found the method returns null.
        BreadCrumbTrail trail = null;

        Project project = null;
        Workflow workflow = null;

        try {
            // getWorkflow(request) requires a workflow and throws a DynamicResponseException when
            // none is found. The catch below turns that into a null workflow.
            workflow = this.getWorkflow(request);
            project = workflow.getProject();
        } catch (Exception e) {
            // if we cannot get the workflow the project will be null
        }

        if (project == null) {
            try {
                // Fallback for pages with no workflow yet, such as creating a new one. The project
                // comes from the request, and its absence is allowed.
                project = new ProjectTasks().getProject(request, false);
            } catch (Exception e) {
                // if we cannot get the project it will be null
            }
        }

        String workflowName = null;
        Long workflowId = null;
        if (workflow != null) {
            workflowName = workflow.getName();
            workflowId = workflow.getId();
        }

        // An unsaved workflow has no name, so the crumb shows the translated NewProcess label
        // instead.
        if (workflowName == null) {
            workflowName = TranslateMessage.translate("NewProcess");
        }

        // The crumb link names the workflow only when it has an id. For example, workflow 42 gives
        // "?workflowId=42", and an unsaved workflow gives an empty query string.
        String queryString = workflowId == null ? "" : "?workflowId=" + workflow.getId();

        // Without a project there is no trail to build on, and the method returns null.
        if (project != null) {
            trail = BreadCrumbTrail.createOpenProjectTrail(project);
            trail.add(new BreadCrumb(workflowName, methodUrl("viewWorkflowMain", false) + queryString));
        }

        return trail;
    }

    /**
     * Forward to ProjectTasks.viewProject.
     * @param request the http request
     * @param response the http response
     * @return the dynamic response to use
     */
    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Project project = null;
        // Prefers a projectId in the request. The AttributeMissingException thrown when
        // getProject(request, true) finds none sends control to the workflow-based branch.
        try {
            // should be a projectId
            project = new ProjectTasks().getProject(request, true);

        }
        catch (AttributeMissingException ame) {
            // should be a workflowId
            Workflow workflow = this.getWorkflow(request);
            // When neither a project nor a workflow is available, getWorkflow throws a redirect
            // back to this same handler.
            project = workflow.getProject();
        }

        // Drops the cached workflow and build profile before closing, then redirects to the
        // project page. The conversation ends here.
        conversation.removeAttribute("workflow");
        conversation.removeAttribute("buildProfile");
        conversation.close();

        return new RedirectResponse(new ProjectTasks().methodUrl("viewProject", false)).addParam("projectId", project.getId());
    }

    /**
     * An intermediate forwarding step for creating a new workflow
     * Used to forward to viewWorkflow, after the ConversationRegistry has been created
     * @param request The http request to extract the workflow from.
     * @param response The http response to redirect to.
     * @return Dynamic response forward to viewWorkflow()
     */
    public DynamicResponse viewWorkflowMain(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Opens a conversation through the registry before forwarding. viewWorkflow then joins it
        // with getOrBeginConversation. Breadcrumb links built in getTrail point at this handler.
        ConversationRegistry.begin(request);
        return new ForwardResponse(methodUrl("viewWorkflow"));
    }

    /**
     * Activate a workflow from a form.
     * @param request the http request
     * @param response the http response
     * @return ProjectTasks.viewInactives
     */
    public DynamicResponse activateWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // After activation the user lands on the inactive list. Inactivation lands on the project
        // view. Both pass the projectId along.
        return setActive(request, response, true, new ProjectTasks().methodUrl("viewInactives"));
    }

    /**
     * Inactivate a workflow from a form.
     * @param request the http request
     * @param response the http response
     * @return ProjectTasks.viewProject
     */
    public DynamicResponse inactivateWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        return setActive(request, response, false, new ProjectTasks().methodUrl("viewProject"));
    }

    /** 
     * Set this workflow as active based on the parameter
     * @param request the http request
     * @param response the http response
     * @param isActive true or false, whether this workflow is active
     * @param targetUrl the url to send the user to for success.
     * @return Dynamic response to targetUrl
     */
    private DynamicResponse setActive(HttpServletRequest request, HttpServletResponse response,
               boolean isActive, String targetUrl)
    throws Exception
    {
        // Starts a conversation for this single change. The active flag is stored and committed,
        // and the conversation is closed before the redirect, so the change is persisted before
        // the target page loads.
        ConversationRegistry.begin(request);
        Workflow workflow = getWorkflow(request);
        workflow.setActive(isActive);
        workflow.store();
        getConversation(request).commitAndClose();
        Project project = workflow.getProject();
        // targetUrl is supplied by the caller, and the workflow's projectId is appended so the
        // target page knows which project to show.
        return new RedirectResponse(targetUrl).addParam("projectId", project.getId());
    }

    /**
     * Deletes the specified workflow if it has no usages.
     * @param request the http request
     * @param response the http response
     * @return DynamicResponse to ProjectTasks.viewInactives, showing the workflow has been removed
     */
    public DynamicResponse deleteWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // Deletion runs in a conversation started by the registry, and it is committed only when
        // no errors were found.
        Conversation conversation = ConversationRegistry.begin(request);

        Workflow workflow = getWorkflow(request);

        FormErrors errors = new FormErrors();

        // Holds the ids of build lives that use this workflow. Because it is a set, two workflow
        // cases on the same build life produce one entry.
        Set<Long> buildLifeIdSet = new HashSet<Long>();
        // Prevent deleting the Workflow if it is in use by a BuildLife.

        if (workflow.getBuildProfile() == null) {
            // Make sure that the workflow is not being used.
            WorkflowCase[] wcaseArray 
            = WorkflowCaseFactory.getInstance().restoreAllForWorkflow(workflow);

            // Only workflows without a build profile are checked. For those, every workflow case
            // of the workflow contributes the id of its build life.
            for (WorkflowCase element : wcaseArray) {
                buildLifeIdSet.add(element.getBuildLife().getId());
            }
        }
            
        if (!buildLifeIdSet.isEmpty()) {
            StringBuffer errormsg 
            = new StringBuffer(TranslateMessage.translate("WorkflowInUseError", workflow.getName()));
            
            Iterator<Long> itr = buildLifeIdSet.iterator();
            
            while (itr.hasNext()) {
                Long id = itr.next();

                // Appends ", " between ids and a single space after the last. For example, ids 7
                // and 9 give "...7, 9 ". HashSet iteration order is unspecified, so the ids can
                // appear in any order.
                errormsg.append(id.toString() + (itr.hasNext() ? ", " : " "));
            }
            errors.addFieldError("workflow", errormsg.toString());
        }

        // The project goes into the conversation so the viewInactives page can find it after a
        // forward, which carries no projectId parameter.
        conversation.setAttribute("project", workflow.getProject());

        DynamicResponse result;
        if (errors.isEmpty()) {
            try {
                // The workflow is deleted, then removed from the project's in-memory list, and
                // only then committed, so all three happen in one unit of work.
                workflow.delete();
                workflow.getProject().removeWorkflow(workflow);
                conversation.commitAndClose();

                result = new RedirectResponse(new ProjectTasks().methodUrl("viewInactives", false)).addParam("projectId", workflow.getProject().getId());
            }
            catch (UnableToDeleteException e) {
                errors.addFieldError("workflow", e.getMessage());
                request.setAttribute("errors", errors);
                result = new ForwardResponse(new ProjectTasks().methodUrl("viewInactives"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(new ProjectTasks().methodUrl("viewInactives"));
        }

        return result;
    }

    /**
     * Forwards to the copyWorkflow popup to enter a name for the copy of the workflow.
     */
    public DynamicResponse duplicateWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request, true);
        // The copy popup gets the source workflow's template through a request attribute. Edit
        // mode keeps the conversation open until saveCopiedWorkflow or cancelCopyWorkflow ends it.
        request.setAttribute("workflowTemplate", workflow.getTemplate());

        setEditMode(request);

        return new ForwardResponse(jspUrl("copyWorkflow"));
    }

    /**
     * Cancel the copy workflow dialog.
     * @param request the http request
     * @param response the http response
     * @return closes the popup
     */
    public DynamicResponse cancelCopyWorkflow(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        // Closes the conversation without committing anything, then closes the popup window.
        conversation.close();
        return new ClosePopupResponse();
    }

    /**
     * This method is used in conjunction with the duplicateWorkflow() method
     * in order to duplicate a workflow and save the new workflow with a new name.
     */
    public DynamicResponse saveCopiedWorkflow(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        DynamicResponse dr = null;
        Conversation conversation = getConversation(request);

        FormErrors errors = new FormErrors();
        
        // the workflow being copied
        Workflow workflow = getWorkflow(request, true);

        // getWorkflow(request, true) never returns null, so the copy always goes into the source
        // workflow's project.
        Project project = (workflow != null ? workflow.getProject() : new ProjectTasks().getProject(request, true));

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");

        // Passing null as the workflow means any existing workflow in the project with the
        // requested name counts as a conflict.
        checkCommonFields(name, description, project, null, errors);

        if (errors.isEmpty()) {
            // The duplicate is stored, and then the conversation's unit of work is committed and
            // closed. Only the copy is written; the source workflow is not stored here.
            Workflow dupe = workflow.duplicateForCopy(name, project);
            dupe.setDescription(description);
            dupe.store();

            conversation.getUow().commit();
            conversation.close();

            // return to parent frame
            request.setAttribute("workflow", dupe);
            // RedirectTopResponse moves the whole window, not the popup, to the new workflow's
            // page.
            dr = new RedirectTopResponse(methodUrl("viewWorkflow")).addParam("workflowId", dupe.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forwarding back to duplicateWorkflow re-renders the copy popup, with the errors
            // request attribute set, in the same conversation.
            dr = new ForwardResponse(methodUrl("duplicateWorkflow"));
        }

        return dr;
    }

    /**
     * Check the fields common to both workflow copy and save.
     * @param name The name of the workflow
     * @param description The description of the workflow
     * @param project The project the workflow is in
     * @param workflow The workflow to get naming checks from, if an edit
     * @param errors The FormErrors to record errors in.
     */
    public void checkCommonFields(String name, String description, Project project, Workflow workflow, FormErrors errors) 
    throws Exception {
        Workflow conflict = null;
        // The checks are ordered: empty, too long, then a name lookup. The database lookup for a
        // conflict runs only when the name is non-empty and at most 255 characters.
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            // The message gets "limit|excess" as its input. For example, a 300-character name
            // gives "255|45".
            String input = 255 + "|" + (name.length() - 255);
            errors.addFieldError("name", TranslateMessage.translate("NameTooLongError", input));
            
        }
        else {
            conflict = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(project, name);
        }
        
        // A null description is allowed. Longer than 4000 characters reports "4000|excess"; for
        // example, 4010 characters gives "4000|10".
        if (description != null 
                   && description.length() > 4000) {
               String input = 4000 + "|" + (description.length() - 4000);
               errors.addFieldError("description", TranslateMessage.translate("DescriptionTooLongError", input));
        }

        // A name match with the workflow being edited is not a conflict. When workflow is null,
        // conflict.equals(null) is false, so any match is reported.
        if (conflict != null && !conflict.equals(workflow)) {
            errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
        }
    }

    /**
     * Forward to editing new build process using the only build process template in the project, or select one.
     */
    public DynamicResponse newBuildProcess(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        DynamicResponse result = null;
        Conversation conversation = getOrBeginConversation(request);

        Project project = new ProjectTasks().getProject(request, true);
        // Only the build process templates of the project's template are considered here.
        List<WorkflowTemplate> buildProcesses = project.getTemplate().getBuildProcessTemplates();

        // With exactly one template the selection step is skipped. With none or several, the user
        // picks on selectWorkflowTemplate, and workflowType "Build" is recorded for saveWorkflow.
        if (buildProcesses.size() == 1) {
            WorkflowTemplate template = buildProcesses.get(0);
            conversation.setAttribute("workflowTemplate", template);
            setEditMode(request);

            // Get all teams which we can create a new resource of type workflow in, and get all resource roles
            // associated with type workflow.  Put these into the request.
            List<TeamSpace> teamList = (new SecurityHelper()).getAllTeamsForCreatingResource();
            SecurityResourceType resType = UBuildResourceType.TYPE_WORKFLOW.getResourceType();
            List<SecurityResourceRole> resourceRoleList 
            = SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);

            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);

            result = new ForwardResponse(jspUrl("editWorkflow"));
        }
        else {
            conversation.setAttribute("workflowType", "Build");
            result = new ForwardResponse(jspUrl("selectWorkflowTemplate"));
        }

        return result;
    }

    /**
     * Forward to editing new secondary process using the only secondary process template in the project, or select one.
     */
    public DynamicResponse newSecondaryProcess(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        DynamicResponse result = null;
        Conversation conversation = getOrBeginConversation(request);
        // Unlike newBuildProcess, the "Secondary" type is recorded before branching, so it is
        // present on both paths.
        conversation.setAttribute("workflowType", "Secondary");

        Project project = (new ProjectTasks()).getProject(request, true);
        List<WorkflowTemplate> secondaryProcesses = project.getTemplate().getSecondaryProcessTemplates();

        // The single-template shortcut works as in newBuildProcess, but over the project
        // template's secondary process templates.
        if (secondaryProcesses.size() == 1){
            WorkflowTemplate template = secondaryProcesses.get(0);
            conversation.setAttribute("workflowTemplate", template);
            setEditMode(request);

            // Get all teams which we can create a new resource of type workflow in, and get all resource roles
            // associated with type workflow.  Put these into the request.
            List<TeamSpace> teamList = (new SecurityHelper()).getAllTeamsForCreatingResource();
            SecurityResourceType resType = UBuildResourceType.TYPE_WORKFLOW.getResourceType();
            List<SecurityResourceRole> resourceRoleList 
            = SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);

            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);

            result = new ForwardResponse(jspUrl("editWorkflow"));
        }
        else {
            result = new ForwardResponse(jspUrl("selectWorkflowTemplate"));
        }

        return result;
    }

    /**
     * Forward to the editWorkflow page.
     * @param request The http request.
     * @param response The http response.
     * @return editWorkflow page
     */
    public DynamicResponse editWorkflow(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        // The workflow is required. Its own template is cached so saveWorkflow can re-read the
        // template properties on submit.
        Workflow workflow = getWorkflow(request, true);
        setEditMode(request);

        WorkflowTemplate template = workflow.getTemplate();
        conversation.setAttribute("workflowTemplate", template);

        return new ForwardResponse(jspUrl("editWorkflow"));
    }

    /**
     * Sets the specified workflow template in the session and forwards
     * to the editWorkflow.
     *
     * @param request the http request
     * @param response the http response
     * @return editWorkflow
     */
    public DynamicResponse selectWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        Conversation conversation = getConversation(request);

        Project project = (new ProjectTasks()).getProject(request, true);

        WorkflowTemplate template = null;
        // Validation runs only on a form submission. Without "submitted", no template is chosen
        // here, and the edit page opens with whatever template the conversation already holds.
        if (Form.getBoolean(request, "submitted")) {
            Long templateId = Form.getId(request, "workflowTemplateId");
            if (templateId == null) {
                errors.addFieldError("workflowTemplateId",
                        TranslateMessage.translate("WorkflowTemplateRequiredError"));
            }
            else {
                template = WorkflowTemplateFactory.getInstance().restore(templateId);
                if (template == null) {
                    errors.addFieldError("workflowTemplateId",
                            TranslateMessage.translate("WorkflowTemplateNotFoundError"));
                }
                else if (!isProcessTemplateAllowedInProject(template, project)) {
                    errors.addFieldError("workflowTemplateId",
                            TranslateMessage.translate("WorkflowTemplateWrongProjectError"));
                }
            }
        }

        // On success the same team and role lists as newBuildProcess are placed in the request
        // before showing the edit page.
        if (errors.isEmpty()) {
            setEditMode(request);
            if (template != null) {
                conversation.setAttribute("workflowTemplate", template);
            }

            // Get all teams which we can create a new resource of type workflow in, and get all resource roles
            // associated with type workflow.  Put these into the request.
            List<TeamSpace> teamList = (new SecurityHelper()).getAllTeamsForCreatingResource();
            SecurityResourceType resType = UBuildResourceType.TYPE_WORKFLOW.getResourceType();
            List<SecurityResourceRole> resourceRoleList 
            = SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);

            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);

            result = new ForwardResponse(jspUrl("editWorkflow"));

        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(jspUrl("selectWorkflowTemplate"));
        }

        return result;
    }

    /**
     * Test whether the process template is applicable to the project.
     * @param processTemplate the WorkflowTemplate to check
     * @param project the project to check against
     * @return true, the workflow template is allowed in this project
     */
    private boolean isProcessTemplateAllowedInProject(WorkflowTemplate processTemplate, Project project) {
        ProjectTemplate projectTemplate = project.getTemplate();
        // A template is allowed exactly when the project template's list of all workflow templates
        // contains it, compared with equals.
        return projectTemplate.getAllWorkflowTemplates().contains(processTemplate);
    }

    /**
     * Forward to the viewWorkflow page.
     *
     * @param request the http request
     * @param response the http response
     * @return viewWorkflow
     */
    public DynamicResponse viewWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        // The workflow is optional here. It is null while a new workflow is being created and has
        // not been saved yet.
        Workflow workflow = getWorkflow(request, false);

        // put together the process and project notification subscriptions of the current user
        UBuildUser user = UBuildUserFactory.getCurrent();
        NotificationSubscription processSubscription 
        = NotificationSubscriptionFactory.getInstance().restoreForUserAndProcess(user, workflow);
        request.setAttribute("workflowSubscription", processSubscription);


        // The project subscription is looked up only when a workflow, and with it a project, is
        // known.
        NotificationSubscription projectSubscription = workflow == null ? null
        : NotificationSubscriptionFactory.getInstance().restoreForUserAndProject(user, workflow.getProject());
        request.setAttribute("projectSubscription", projectSubscription);

        // The conversation stays open in edit mode, or while the workflow is unsaved, so the edit
        // state survives until save or cancel.
        if (!this.isEditMode(request) && workflow != null) {
            // only close if workflow has been saved
            conversation.close();
        }

        return new ForwardResponse(jspUrl("viewWorkflow"));
    }

    /**
     * Forward to the page which shows the stampingStrategies.
     *
     * @param request the http request
     * @return the forward response to viewStampingStrategies
     */
    public DynamicResponse viewStampingStrategiesSnippet(HttpServletRequest request, HttpServletResponse response)
    throws Exception { 
        // getWorkflow both checks view permission and caches the workflow in the conversation for
        // the snippet page.
        getOrBeginConversation(request);
        // just getting this will set up the common attributes we expect for a process.
        this.getWorkflow(request);

        return new ForwardResponse(jspUrl("stampingStrategies"));
    }

    /**
     * Cancel changes to the workflow.
     * @param request the http request
     * @param response the http response
     * @return viewWorkflow
     */
    public DynamicResponse cancelWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        DynamicResponse result;
        Conversation conv = getConversation(request);
        Workflow workflow = getWorkflow(request, false);

        // An unsaved workflow has no page of its own, so cancelling returns to the project list by
        // projectId. A saved one returns to its own page.
        if (workflow == null) {
            Project project = (new ProjectTasks()).getProject(request, true);
            result = new RedirectTopResponse(this.methodUrl("viewList", false)).addParam("projectId", project.getId());
        }
        else {
            result = new RedirectTopResponse(this.methodUrl("viewWorkflow")).addParam("workflowId", workflow.getId());
        }

        // Closes the conversation without committing, so edits made in it are not written.
        conv.close();

        return result;
    }

    /**
     * Handles the saving of a workflow for the editWorkflow.
     * @param request the http request
     * @param response the http response
     * @return  DynamicResponse viewWorkflow if successful, else editWorkflow
     */
    public DynamicResponse saveWorkflow(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);

        Workflow workflow = getWorkflow(request, false);

        // A new workflow has no project yet, so the project comes from the request.
        Project project = (workflow != null ? workflow.getProject() 
                                            : new ProjectTasks().getProject(request, true));

        // The template must already be in the conversation, placed there by the new, select or
        // edit handlers. Its id is recorded for the form.
        WorkflowTemplate template = (WorkflowTemplate)conversation.getAttribute("workflowTemplate");
        conversation.setAttribute("workflowTemplateId", template.getId());

        String workflowType = (String) conversation.getAttribute("workflowType");

        boolean isNewWorkflow = (workflow == null);
        // Only build workflows use the quiet-period setting. With a template, its originating flag
        // decides. Without one, a new workflow uses the recorded type, and an existing one uses
        // its own flag.
        boolean isBuildConfig = (template != null 
                                 ? template.isOriginating() 
                                 : (workflow == null 
                                    ? ("Build".equals(workflowType)) 
                                    : workflow.isOriginating()));

        BuildProfile profile = null;
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();

        // get form inputs
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        // The form fields are read up front. Unparsed ids come back as null and are treated as
        // "none chosen" below.
        Long notificationSchemeId = Form.getId(request, "notificationSchemeId");
        Long priorityScriptId = Form.getId(request, "priority");
        boolean skipQuietPeriod = Form.getBoolean(request, SKIP_QUIET_PERIOD);
        String resourceRoleId = Form.get(request, "resourceRoleId");

        // define default form inputs
        TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
        // Defaults used when the form leaves a choice empty. The notification scheme and the role
        // may stay null.
        NotificationScheme scheme = null;
        WorkflowPriorityScript priorityScript = null;
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;

        // Passing the edited workflow lets it keep its own name without being reported as a
        // conflict.
        checkCommonFields(name, description, project, workflow, errors);

        if (notificationSchemeId != null) {
            scheme = NotificationSchemeFactory.getInstance().restore(notificationSchemeId);
        }

        if (priorityScriptId != null) {
            priorityScript = WorkflowPriorityScriptFactory.getInstance().restore(priorityScriptId);
        }
        else {
            // A priority script is mandatory; a missing id is an error instead of a null default.
            errors.addFieldError("priority", TranslateMessage.translate("WorkflowPriorityScriptError"));
        }

        // Team membership is chosen only when creating a workflow. Edits never change team
        // assignments here.
        if (workflow == null) {
            teams = TeamInputHelper.getTeams(request, errors);
        }

        if (resourceRoleId != null) {
            role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(resourceRoleId);
        }

        // read properties from request
        Map<String, String> props 
        = new TemplatePropertyReader().readTemplateProperties(request, errors, (PropertyHolder)template);

        // Template properties are read into props before this check, so template property errors
        // also block the save.
        if (errors.isEmpty()) {
            try {
                TemplatedWorkflowHelper helper = new TemplatedWorkflowHelper();
                if (workflow == null) {
                    // Builds the workflow from the template and the property values. Originating
                    // templates also get a BuildProfile with the same name, linked to the new
                    // workflow.
                    workflow = helper.createWorkflow(name, template, project, props);
                    if (template.isOriginating()) {
                        profile = new BuildProfile(project, name);
                        profile.setWorkflow(workflow);
                    }

                    SecurityResource resource = workflow.getSecurityResource();
                    // Grants the chosen role on the new workflow's security resource to every
                    // selected team except the system team. That team is skipped by reference
                    // comparison.
                    for (TeamSpace team : teams) {
                        if (team != systemTeam) {
                            team.addResource(role, resource);
                        }
                    }
                } 
                else {
                    // For an existing workflow, the template property values are re-applied. Its
                    // build profile, which is null for a secondary process, is mirrored below.
                    helper.setWorkflowProperties(workflow, template, project, props);
                    profile = workflow.getBuildProfile();
                }
                
                // defaults
                workflow.setName(name);
                // The build profile's name and description are kept in step with the workflow's on
                // every save.
                if (profile != null) {
                    profile.setName(name);
                }

                workflow.setDescription(description);
                if (profile != null) {
                    profile.setDescription(description);
                }

                workflow.setNotificationScheme(scheme);
                workflow.setWorkflowPriorityScript(priorityScript);
                // The quiet-period flag is written only for build workflows, so a secondary
                // process keeps whatever value it had.
                if (isBuildConfig) {
                    workflow.setSkippingQuietPeriod(skipQuietPeriod);
                }

                // The workflow is stored before the profile, and then one commit writes both. The
                // conversation is closed because the edit is finished.
                workflow.store();
                if (profile != null) {
                    profile.store();
                }
                conversation.getUow().commit();
                conversation.close();

                // return to parent frame i.e. top
                result = new RedirectTopResponse(methodUrl("viewWorkflow")).addParam("workflowId", workflow.getId());
            }
            catch (TemplatedWorkflowCreationException e) {
                // When template-driven creation fails, the message is shown as a properties error.
                // The conversation stays open in edit mode, and the user returns to the edit
                // dialog (new) or the workflow page (existing).
                log.warn(e);
                errors.addFieldError("properties", e.getMessage());
                request.setAttribute("errors", errors);
                setEditMode(request);
                // jsp to reshow edit workflow dialog
                if (workflow == null) {
                    result = new ForwardResponse(jspUrl("editWorkflow"));
                } else {
                    result = new ForwardResponse(jspUrl("viewWorkflow"));
                }
            }
        }
        else {
            request.setAttribute("errors", errors);

            // A new workflow goes back through selectWorkflowTemplate, which without a "submitted"
            // flag just re-renders the edit page with the cached template. An existing one goes
            // back through editWorkflow.
            if (isNewWorkflow) {
                result = new ForwardResponse(methodUrl("selectWorkflowTemplate"));
            } 
            else {
                result = new ForwardResponse(methodUrl("editWorkflow"));
            }
        }

        return result;
    }

    /**
     * Show the dependencies of this project. 
     * @param request the http request
     * @param response the http response
     * @return viewDependencies.
     */
    public DynamicResponse viewDependencies(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);


        // Loads and checks the workflow. Clearing the cached dependency afterwards ensures a later
        // getDependency reads an explicit id.
        getWorkflow(request);

        conversation.removeAttribute("buildProfileDependency");

        // The conversation stays open only in edit mode, such as after editConflictStrat or
        // selectDependencyProject.
        if (!isEditMode(request)) {
            conversation.close();
        }

        return new ForwardResponse(jspUrl("viewDependencies"));
    }

    /**
     * Forwards to viewDependencies
     * @param request the http request
     * @param response the http response
     * @return viewDependencies
     */
    public DynamicResponse editConflictStrat(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        getWorkflow(request);

        // The editConflict flag and edit mode make viewDependencies render the strategy form and
        // keep the conversation open for saveConflictStrat.
        request.setAttribute("editConflict", Boolean.TRUE);
        setEditMode(request);

        return new ForwardResponse(methodUrl("viewDependencies"));
    }

    /**
     * Save the changes to the conflict strategy.
     * @param request the http request
     * @param response the http response
     * @return viewDependencies
     */
    public DynamicResponse saveConflictStrat(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);

        // This assumes a build workflow. A secondary process has no build profile and would fail
        // on the setters below.
        BuildProfile profile = workflow.getBuildProfile();

        DynamicResponse result = null;
        FormErrors errors = new FormErrors();

        boolean triggerOnlyDependencies = Form.getBoolean(request, "triggerOnlyDependencies");
        // The checkbox is applied before validation. When the strategy is invalid nothing is
        // committed, so the change stays only in the open conversation.
        profile.setTriggerOnlyDependencies(triggerOnlyDependencies);

        String stratName = Form.get(request, "conflictStrat"); 

        if (stratName != null) {
            // A name that matches no strategy yields null and is reported the same way as a
            // missing selection.
            BuildProfile.ConflictStratEnum strat = BuildProfile.ConflictStratEnum.getEnum(stratName);
            if (strat != null) {
                profile.setDependencyConflictStrategy(strat);
            }
            else {
                errors.addFieldError("conflictStrat", TranslateMessage.translate("MustSpecifyConflictError"));
            }
        }
        else {
            errors.addFieldError("conflictStrat", TranslateMessage.translate("MustSpecifyConflictError"));
        }

        if (errors.isEmpty()) {
            // Commits both settings and closes the conversation. The redirect uses methodUrl(...,
            // false), matching the closed conversation.
            conversation.commitAndClose();
            result = new RedirectResponse(methodUrl("viewDependencies", false)).addParam("workflowId", workflow.getId());
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editConflictStrat"));
        }
        return result;
    }

    /**
     * Cancel any changes to the conflict strategy.
     * @param request the http request
     * @param response the http response
     * @return viewDependencies
     */
    public DynamicResponse cancelConflictStrat(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        //check we have enough info to continue
        Workflow workflow = getWorkflow(request);
        // The workflow is read first so its id is known for the redirect. Then the conversation's
        // changes are discarded and it is closed.
        conversation.cancelAndClose();
        return new RedirectResponse(methodUrl("viewDependencies", false)).addParam("workflowId", workflow.getId());
    }

    /**
     * Allow the user to select a project to depend upon.
     * @param request the http request
     * @param response the http response
     * @return viewDependencies
     */
    public DynamicResponse selectDependencyProject(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getWorkflow(request);
        setEditMode(request);
        // The show_project_list flag tells the dependencies page to offer the list of projects to
        // depend on.
        request.setAttribute("show_project_list", "true");
        return new ForwardResponse(methodUrl("viewDependencies"));
    }

    /**
     * Make a new dependency to a chosen project.
     * @param request the http request
     * @param response the http response
     * @return editDependency
     */
    public DynamicResponse newDependency(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);
        BuildProfile profile = workflow.getBuildProfile();

        // Wraps this workflow's build profile as a project so it can be compared against the
        // chosen project's dependency graph.
        AnthillProject parentAnthillProject = new AnthillProject(profile);

        DynamicResponse result = null;
        FormErrors errors = new FormErrors();

        // get the project for which we are a dependent
        String projectHandleString = Form.get(request, "projectHandle");
        CodestationCompatibleProject childProject = null;

        if (projectHandleString == null) {
            errors.addFieldError("projectHandle", TranslateMessage.translate("ProjectRequiredError"));
        }
        else {
            // The chosen project arrives as a serialized handle string, which is turned back into
            // a Handle and dereferenced to the project object.
            Handle handle = Handle.doString2Handle(projectHandleString);
            childProject = (CodestationCompatibleProject)handle.dereference();
            // Adding "parent depends on child" would close a loop if the child already reaches the
            // parent. For example, if child C depends on parent P, getAllDeps(C) = {C, P} contains
            // P and is rejected; choosing P itself is rejected the same way.
            Set<CodestationCompatibleProject> allDeps = getAllDeps(childProject);
            if (allDeps.contains(parentAnthillProject)) {
                errors.addFieldError("error", 
                    TranslateMessage.translate("PotentialCircularDependencyFound"));
            }
        }

        if (errors.isEmpty()) {
            // create a new dependency
            Dependency dependency = Dependency.createDependency(parentAnthillProject, childProject);

            // The new dependency starts with the default trigger type and is added to the profile
            // without being stored. saveDependency stores it, and cancelDependency detaches it.
            dependency.setTriggerTypeToDefault();

            profile.addDependency(dependency);

            // Caching the unsaved dependency lets editDependency and viewDependency show it,
            // because getDependency finds it in the conversation when no id is given.
            conversation.setAttribute("buildProfileDependency", dependency);
            result = new ForwardResponse(methodUrl("editDependency"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("selectDependencyProject"));
        }

        return result;
    }

    /**
     * Forwards user to an edit dependency dialog.
     * @param request the http request
     * @param response the http response
     */
    public DynamicResponse editDependency(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        setEditMode(request);
        // Edit mode makes viewDependency keep the conversation open while the form is shown.
        return new ForwardResponse(methodUrl("viewDependency"));
    }

    /**
     * Views a dependency of a process.
     *
     * @param request the http request
     * @param response the http response
     * @return viewDependencies
     */
    public DynamicResponse viewDependency(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conv = getOrBeginConversation(request);
        // Throws when no dependency can be found, and also switches the cached workflow to the
        // dependency's owner.
        getDependency(request);

        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewDependencies"));
    }

    /**
     * Saves the state of the dependency from the request.
     * @param dependency the dependency to manipulate. Note that this needs to be retrieved before calling this.
     * @param request the http request
     * @param errors the FormErrors to capture any errors.
     */
    protected void saveDependency(Dependency dependency, HttpServletRequest request, FormErrors errors) 
    throws PersistenceException {

        // The dependent, meaning this workflow's side, is kept for the cycle check at the end.
        CodestationCompatibleProject dependent = dependency.getDependent();

        // status
        Long statusId = Form.getId(request, "statusId");
        // The status filter is optional. A missing statusId clears any earlier status instead of
        // leaving it unchanged.
        if (statusId != null) {
            dependency.setStatus(StatusFactory.getInstance().restore(statusId));
        }
        else {
            dependency.setStatus(null);
        }

        // stamp and label values
        String[] stampValues = Form.getStringValues(request, "stampValue");
        // Stamp and label filters are replaced with exactly the submitted values on every save.
        dependency.setStampValues(stampValues);

        String[] labelValues = Form.getStringValues(request, "labelValue");
        dependency.setLabelValues(labelValues);

        // Build-condition settings apply only when the target is not a CodestationProject. For
        // such targets none of these fields are read or cleared.
        if (!(dependency.getDependency() instanceof CodestationProject)) {
            // build condition
            Integer buildCondition  = Form.getInteger(request, "buildCondition");
            if (buildCondition != null) {
                // The numeric buildCondition selects the trigger type. The pull, push and
                // use-existing checks below depend on it, so it must be set first.
                DependencyTriggerType triggerType = DependencyTriggerType.getForId(buildCondition);
                dependency.setTriggerType(triggerType);
                // Pull-only options are read from the form for a pull build and forced to false
                // otherwise. Stale values from an earlier pull setting therefore cannot stay on a
                // non-pull dependency.
                if (dependency.isPullBuild()) {
                    dependency.setUsingExistingOnFail(Form.getBoolean(request, "usingExistingOnFail"));
                    dependency.setAlwaysForce(Form.getBoolean(request, "alwaysForce"));
                    dependency.setCascadeForce(Form.getBoolean(request, "cascadeForce"));
                    
                }
                else {
                    // explicitly clear the user settings if this is not a pull
                    dependency.setUsingExistingOnFail(false);
                    dependency.setAlwaysForce(false);
                    dependency.setCascadeForce(false);
                    
                }
                
                // Stamp-on-push is meaningful only for push builds and is cleared for every other
                // trigger type.
                if (dependency.isPushBuild()) {
                    dependency.setUsingStampOnPush(Form.getBoolean(request, "usingStampOnPush"));
                }
                else {
                    dependency.setUsingStampOnPush(false);
                }
                
                // ignoreIfNotFound comes from a different checkbox per mode:
                // "ignoreIfNotFound_push" for push and "ignoreIfNotFound_useExisting" for
                // use-existing. Other modes set it to false.
                if (dependency.isPushBuild()) {
                    dependency.setIgnoreIfNotFound(Form.getBoolean(request, "ignoreIfNotFound_push"));
                }
                else if (dependency.isUseExisting()) {
                    dependency.setIgnoreIfNotFound(Form.getBoolean(request, "ignoreIfNotFound_useExisting"));
                }
                else { 
                    dependency.setIgnoreIfNotFound(false);
                }
            }
            else {
                errors.addFieldError("buildCondition", TranslateMessage.translate("BuildConditionRequiredError"));
            }
        }

        // check and set the selection of artifact sets
        Long[] artifactSetIds = Form.getIds(request, "artifactSetId");
        // All artifact-set mappings are cleared first, then rebuilt from the submitted set ids, so
        // a set left out of the form is removed.
        dependency.clearAllSet2Dir();
        for (Long setId : artifactSetIds) {
            // Per-set field names are built from the set id. For example, set 12 reads directories
            // from "as12:dir" and the transitive flag from "12:trans".
            String dirFieldName = "as" + setId + ":dir";
            String transitiveFieldName = setId + ":trans";

            CodestationCompatibleArtifactSet set = dependency.getDependency().getArtifactSet(setId);

            String[] dirs = request.getParameterValues(dirFieldName);

            boolean trans = Form.getBoolean(request, transitiveFieldName);

            // Each selected artifact set needs at least one target directory. A missing one adds
            // an error, but the loop continues.
            if (dirs == null || dirs.length == 0) {
                errors.addFieldError("retrieval", TranslateMessage.translate("ArtifactDirectoryError"));
            }
            // An id that does not resolve to an artifact set of the target project is skipped
            // without an error.
            if (set != null) {
                dependency.addSet2Dirs(set, dirs, trans);
            }
        }
        // Repeats the cycle check from newDependency on save: the target's whole dependency graph
        // must not include this workflow's project.
        Set<CodestationCompatibleProject> allDeps = getAllDeps(dependency.getDependency());
        if (allDeps.contains(dependent)) {
            errors.addFieldError("error", 
                    TranslateMessage.translate("PotentialCircularDependencyFound"));
        }
    }

    /**
     * Save aspects of a dependency, such as build conditions.
     *
     * @param request the http request
     * @param response the http response
     */
    public DynamicResponse saveDependency(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);
        // getDependency also resets the cached workflow to the dependency's owner, so it runs
        // after getWorkflow.
        Dependency dependency = getDependency(request);
        FormErrors errors = new FormErrors();

        DynamicResponse result;

        saveDependency(dependency, request, errors);

        if (errors.isEmpty()) {
            // Only a new dependency is stored explicitly, and both cases are committed.
            if (dependency.isNew()) {
                dependency.store();
            }
            conversation.commit();

            // isNew is read again after store and commit. That result decides both whether the
            // conversation closes and the flag passed to methodUrl for the redirect.
            if (!dependency.isNew()) {
                conversation.close();
            }
            result = new RedirectResponse(methodUrl("viewDependencies", dependency.isNew()))
                                          .addParam("workflowId", workflow.getId());
        }
        else {
            request.setAttribute("errors", errors);

            // On errors the edit form is shown again through editDependency with the same cached
            // dependency, so the user's input survives.
            result = new ForwardResponse(methodUrl("editDependency"));
        }

        return result;
    }

    /**
     * Cancels altering a dependency.
     * @param request the http request
     * @param response the http response
     */
    public DynamicResponse cancelDependency(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);
        Dependency dependency = getDependency(request);

        // Changes are discarded before choosing the redirect. The workflow and dependency are read
        // first so their ids are still available.
        conversation.cancelAndClose();
        DynamicResponse result;
        // A saved dependency returns to its own view, anchored at "dependency".
        if (!dependency.isNew() && dependency.getId() != null) {
            result = new RedirectResponse(methodUrl("viewDependency", false))
                                        .addParam("workflowId", workflow.getId())
                                        .addParam("buildProfileDependencyId", dependency.getId())
                                            .setAnchor("dependency");
        }
        else {
            // A dependency that was never stored was added to the profile by newDependency. It is
            // removed from the conversation and detached from the profile in memory.
            conversation.removeAttribute("buildProfileDependency");
            workflow.getBuildProfile().removeDependency(dependency);
            result = new RedirectResponse(methodUrl("viewDependencies", false))
                                        .addParam("workflowId", workflow.getId());
        }

        return result;
    }

    /**
     * Remove a dependency from a process.
     * @param request the http request
     * @param response the http response
     */
    public DynamicResponse removeDependency(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request);
        Dependency dependency = getDependency(request);

        // The dependency is detached from the profile before being deleted, and both steps are
        // committed together.
        workflow.getBuildProfile().removeDependency(dependency);
        dependency.delete();
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewDependencies")).addParam("workflowId", workflow.getId());
    }

    /**
     * Forwards the user to the jsp to view, edit, or create trigger(s).
     *
     * @param request The http request.
     * @param response The http response to forward to.
     *
     * @return The Dynamic Response forwarding to the jsp.
     */
    public DynamicResponse viewTriggers(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {

        Conversation conv = getOrBeginConversation(request);

        // Clears the cached trigger, so a later getTrigger without a triggerId fails instead of
        // returning a stale trigger.
        conv.removeAttribute("trigger");

        // The conversation is closed unless the page is in edit mode.
        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewTriggers"));
    }

    /**
     * Forwards the user to be able to select a trigger type.
     *
     * @param request The http request to extract the process from.
     * @param response The http response to forward to.
     */
    public DynamicResponse viewTriggerTypes(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        this.getWorkflow(request);
        // The selectType flag makes the triggers page show the type chooser, and edit mode keeps
        // the conversation open for newTrigger.
        request.setAttribute("selectType", Boolean.TRUE);
        setEditMode(request);

        return new ForwardResponse(jspUrl("viewTriggers"));
    }

    /**
     * Creates a trigger of the requested type if the type fits the workflow.
     */
    public DynamicResponse newTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);

        Trigger trigger = null;
        try {
            // The form submits a fully qualified class name, which is loaded by reflection. A null
            // or unknown name makes forName throw, and the catch below handles that.
            String triggerType = Form.get(request, "triggerType");
            Class<?> clazz = Class.forName(triggerType);

            // Only Trigger subclasses are created. An originating workflow accepts triggers that
            // do not implement RunWorkflowTriggerInterface, and a non-originating one accepts
            // those that do.
            if (Trigger.class.isAssignableFrom(clazz)) {
                boolean isRunWorkflowTriggerClass = RunWorkflowTriggerInterface.class.isAssignableFrom(clazz);
                if (workflow.isOriginating() && !isRunWorkflowTriggerClass) {
                    trigger = (Trigger)clazz.newInstance();
                }
                else if (!workflow.isOriginating() && isRunWorkflowTriggerClass) {
                    trigger = (Trigger)clazz.newInstance();
                }
                else if (clazz.getSimpleName().equals(POST_PROCESS_TRIGGER_CLASS) 
                        && !workflow.isOriginating() && !isRunWorkflowTriggerClass) {
                    // Third rule: a class whose simple name is PostProcessTrigger is accepted on a
                    // non-originating workflow even without the run-workflow interface. Every
                    // other combination leaves trigger null.
                    trigger = (Trigger)clazz.newInstance();
                }
            }

        }
        catch (Exception e) {
            // Reflection failures, including instantiation errors, go to the exception service
            // instead of propagating. The user then sees the invalid-type error below.
            ExceptionService.getInstance().handleSystemException(e);
        }

        DynamicResponse result;
        // A rejected or failed type sends the user back to the type chooser with an
        // InvalidTriggerError on the triggerType field.
        if (trigger == null) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("triggerType", TranslateMessage.translate("InvalidTriggerError"));
            request.setAttribute("errors", errors);

            result = new ForwardResponse(methodUrl("viewTriggerTypes"));
        }
        else {
            // The workflow is set before caching, because getTrigger copies trigger.getWorkflow()
            // into the conversation on every later call.
            trigger.setWorkflow(workflow);
            conversation.setAttribute("trigger", trigger);
            result = new ForwardResponse(methodUrl("editTrigger"));
        }

        return result;
    }

    /**
     * Forwards the user to the jsp to view, edit, or create trigger(s).
     */
    public DynamicResponse editTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        // Edit mode is set before forwarding, so viewTrigger keeps the conversation open for
        // saveTrigger or cancelTrigger.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewTrigger"));
    }

    /**
     * Forwards the user to the trigger viewer.
     *
     * @param request The http request to extract the trigger from.
     * @param response The http response to forward to.
     *
     * @return The Dynamic Response forwarding to the jsp.
     */
    public DynamicResponse viewTrigger(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {

        Conversation conv = getOrBeginConversation(request);

        // Loads or restores the trigger, failing when none is found, and refreshes the cached
        // workflow from it.
        getTrigger(request);

        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewTriggers"));
    }

    /**
     * Cancels editing and forwards to the trigger viewer.
     *
     * @param request the http request to extract the trigger from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse cancelTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {

        DynamicResponse result = null;

        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);
        Trigger trigger = getTrigger(request);

        // The workflow and trigger are read before discarding the changes, so their ids are still
        // available for the redirect.
        conversation.cancelAndClose();

        // A trigger that is new, unnamed or without an id has no page of its own, so the user
        // returns to the trigger list. Otherwise they go back to the trigger, anchored at
        // "trigger".
        if (trigger.isNew() || "".compareTo(trigger.getName()) == 0 || trigger.getId() == null) {
            result = new RedirectResponse(methodUrl("viewTriggers", false))
                                            .addParam("workflowId", workflow.getId());
        }
        else {
            result = new RedirectResponse(methodUrl("viewTrigger", false))
                                            .addParam("workflowId", workflow.getId())
                                            .addParam("triggerId", trigger.getId())
                                            .setAnchor("trigger");
        }

        return result;
    }

    /**
     * Deletes a target trigger.
     *
     * @param request the http request to extract the trigger to delete from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse deleteTrigger(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {

        // getTrigger runs first and sets the conversation's workflow to the trigger's owner.
        // getWorkflow then returns that workflow unless the request names another one.
        Conversation conversation = ConversationRegistry.begin(request);

        Trigger trigger = getTrigger(request);
        Workflow workflow = getWorkflow(request);

        trigger.delete();

        // A deleted scheduled trigger is also removed from its schedule's schedulables. Both
        // changes are committed together.
        if (trigger instanceof ScheduledTrigger) {
            // remove the trigger from its Schedules
            ScheduledTrigger trig = (ScheduledTrigger)trigger;
            if (trig.getSchedule() != null) {
                trig.getSchedule().removeSchedulable(trig);
            }
        }

        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewTriggers", false)).addParam("workflowId", workflow.getId());
    }

    /**
     * Saves the specified trigger.
     *
     * @param request the http request to extract the trigger to save from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse saveTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {

        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request);
        Trigger trigger = getTrigger(request);

        FormErrors errors = new FormErrors();
        DynamicResponse result;

        // The common fields are applied first, then the run-workflow script when the trigger
        // implements that interface, then the settings for the concrete type. All of these write
        // into the one cached trigger returned by getTrigger.
        saveTriggerCommonAttributes(request, errors);
        if (trigger instanceof RunWorkflowTriggerInterface){
            saveRunWorkflowCommonAttributes(request, errors);
        }

        if (trigger instanceof ScheduledTrigger) {
            saveScheduledTrigger(request, errors);
        }
        else if (trigger instanceof RepositoryRequestTrigger) {
            saveRepositoryTrigger(request, errors);
        }
        else if (trigger instanceof PostProcessTrigger) {
            savePostProcessTrigger(request, errors);

            // Ignore a missing name when the form was only submitted to be redisplayed.
            FieldError nameFieldError = errors.getFieldError("name");
            // A post-process form that was submitted only to be redisplayed, for example after
            // choosing a secondary process, may not have a name yet. That name error is dropped.
            if (Form.getBoolean(request, "submitted") && (nameFieldError != null)) {
                errors.remove(nameFieldError);
            }
        }

        // Any remaining error sends the user back to the edit form without storing. The trigger
        // keeps the applied values in the conversation.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editTrigger"));
        }
        else if (trigger instanceof PostProcessTrigger && Form.getBoolean(request, "submitted")) {
            /* Go back to editTrigger without storing the post process trigger. */
            result = new ForwardResponse(methodUrl("editTrigger"));
        }
        else {
            // The trigger is stored, then committed. The conversation is closed only for an
            // existing trigger, and the isNew result after the store also sets the methodUrl flag
            // for the redirect.
            trigger.store();
            conversation.commit();

            if (!trigger.isNew()) {
                /* Close the conversation once an existing trigger has been saved. */
                conversation.close();
            }
            result = new RedirectResponse(methodUrl("viewTrigger", trigger.isNew()))
                                            .addParam("workflowId", workflow.getId())
                                            .addParam("triggerId", trigger.getId())
                                            .setAnchor("trigger");
        }

        return result;
    }

    /**
     * Enables a target trigger.
     *
     * @param request the http request to extract the trigger to enable from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse enableTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request);
        Trigger trigger = getTrigger(request);

        // The trigger is toggled and committed. The conversation is not closed here, and the user
        // returns to the trigger list.
        if (trigger != null) {
            trigger.setEnabled(true);
            conversation.commit();
        }

        return new RedirectResponse(methodUrl("viewTriggers")).addParam("workflowId", workflow.getId());
    }

    /**
     * Disables a target trigger.
     *
     * @param request the http request to extract the trigger to disable from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse disableTrigger(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {

        Conversation conversation = getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request);
        Trigger trigger = getTrigger(request);

        if (trigger != null) {
            trigger.setEnabled(false);
            conversation.commit();
        }

        return new RedirectResponse(methodUrl("viewTriggers")).addParam("workflowId", workflow.getId());
    }

    /** 
     * Sets the fields on the scheduled trigger and returns errors, if any.
     * @param request The http request to get the scheduled trigger from.
     * @param errors The FormErrors to record any errors.
     */
    private void saveScheduledTrigger(HttpServletRequest request, FormErrors errors) 
    throws Exception {

        ScheduledTrigger trigger = (ScheduledTrigger) getTrigger(request);

        // A schedule is mandatory. Without a scheduleId the trigger's current schedule is left
        // unchanged and an error is recorded.
        Long scheduleId = Form.getId(request, "scheduleId");
        if (scheduleId != null) {
            Schedule schedule = ScheduleFactory.getInstance().restore(scheduleId);
            trigger.setSchedule(schedule);
        }
        else {
            errors.addFieldError("scheduleId", TranslateMessage.translate("ScheduleSelectionError"));
        }
    }

    private void saveRepositoryTrigger(HttpServletRequest request, FormErrors errors) 
    throws Exception {

        RepositoryRequestTrigger trigger = (RepositoryRequestTrigger) getTrigger(request);

        // A trigger code is created, stored and attached only when the trigger has none, so later
        // saves keep the same code.
        if (trigger.getTriggerCode() == null) {
            TriggerCode triggerCode = new TriggerCode(trigger);
            triggerCode.store();
            trigger.setTriggerCode(triggerCode);
        }
    }

    private void savePostProcessTrigger(HttpServletRequest request, FormErrors errors)
    throws Exception {

        Conversation conversation = getConversation(request);

        PostProcessTrigger trigger = (PostProcessTrigger) getTrigger(request);

        // A secondary process must be chosen. The chosen process is also cached as
        // triggerSecondaryProcess, for the page to use when redisplaying.
        Long secondaryProcessId = Form.getId(request, "triggerSecondaryProcessId");

        if (secondaryProcessId != null){
            Workflow secondaryProcess = WorkflowFactory.getInstance().restore(secondaryProcessId);
            trigger.setSecondaryProcess(secondaryProcess);
            conversation.setAttribute("triggerSecondaryProcess", secondaryProcess);

            PostProcessTriggerConditionEnum condition = null;
            boolean submitted = Form.getBoolean(request, "submitted");
            // The condition is the enum constant's name. valueOf throws IllegalArgumentException
            // for a name that matches no constant.
            String conditionString = Form.getString(request, "condition");
            if (conditionString != null) {
                condition = PostProcessTriggerConditionEnum.valueOf(conditionString);
                trigger.setCondition(condition);
            }
            else if (!submitted) {
                errors.addFieldError("condition", TranslateMessage.translate("ConditionSelectError"));
            }
        }
        else {
            errors.addFieldError("triggerSecondaryProcessId",
                    TranslateMessage.translate("SecondaryProcessSelectError"));
        }
    }

    /**
     * Checks and returns the common trigger attributes.
     */
    private void saveTriggerCommonAttributes(HttpServletRequest request, FormErrors errors) 
    throws Exception {
        Trigger trigger = getTrigger(request);

        // A null name is an error. The other common fields are still applied, so the redisplayed
        // form keeps the user's input.
        String triggerName = Form.get(request, "name");
        if (triggerName != null) {
            trigger.setName(triggerName);
        }
        else {
            errors.addFieldError("name", 
                TranslateMessage.translate("NameIsEmptyError"));
        }

        boolean forced = Form.getBoolean(request, "forced");
        trigger.setForced(forced);

        Integer pri = Form.getInteger(request, "priority");
        // A missing priority defaults to NORMAL. Otherwise the number is mapped through
        // WorkflowPriorityEnum.getEnum.
        if (pri == null) {
            trigger.setPriority(WorkflowPriorityEnum.NORMAL);
        }
        else {
            trigger.setPriority(WorkflowPriorityEnum.getEnum(pri));
        }

        boolean enabled = Form.getBoolean(request, "enabled");
        trigger.setEnabled(enabled);

        // The old properties are kept before clearing, so a secure field submitted as "****" can
        // keep its earlier value.
        Map<String, String> existingProperties = trigger.getProperties();
        trigger.clearProperties();
        Workflow process = null;
        // A post-process trigger takes its request properties from the secondary process it
        // starts. Every other trigger takes them from its own workflow.
        if (trigger instanceof PostProcessTrigger) {
            process = ((PostProcessTrigger)trigger).getSecondaryProcess();
        }
        else {
            process = trigger.getWorkflow();
        }

        if (process != null) {
            // Only properties the user may override are rebuilt, so all other properties disappear
            // from the trigger after clearProperties.
            for (ProcessLevelPropertyTemplate property : process.getRequestPropertyList()) {
                if (property.isUserMayOverride()) {
                    String name = property.getName();
                    String label = property.getLabel();
                    // The value starts as the property's stored default. It stays that way only
                    // when an optional multi-select field submits nothing.
                    String value = property.getPropertyValue().getStoredValue();

                    // Form fields are named "property:" plus the property name. For example, a
                    // property called env is read from "property:env".
                    String fieldName = "property:" + name;

                    if (property.getInterfaceType().isMultiSelect()) {
                        String[] values = Form.getStringValues(request, fieldName);
                        if (values == null && property.isRequired()) {
                            errors.addFieldError(
                                fieldName,
                                TranslateMessage.translate(
                                    "PropertyRequiredFieldError", 
                                    (label == null ? name : label)));
                        }
                        else if (values != null) {
                            StringBuffer valueBuf = new StringBuffer();
                            // An empty allowed-values list means any value is accepted. Otherwise
                            // each submitted value must be in the list.
                            List<String> allowedValues = Arrays.asList(property.getAllowedValues());
                            for (int v = 0; v < values.length; ++v) {
                                if (!allowedValues.isEmpty() 
                                    && !allowedValues.contains(values[v])) {
                                    String input = values[v] + "|" + 
                                               (label == null ? name : label);
                                    // A value that is not allowed adds an error but is still
                                    // joined into the result, so the redisplayed form shows what
                                    // was entered.
                                    errors.addFieldError(fieldName, TranslateMessage.translate("PropertyValueNotAllowedError", input));
                                }
                                // The selected values are joined with commas. For example, ["a",
                                // "b"] becomes "a,b".
                                valueBuf.append(values[v]);
                                if (v < values.length - 1) {
                                    valueBuf.append(",");
                                }
                            }
                            value = valueBuf.toString();
                        }
                    } 
                    else if (property.getInterfaceType().isTextSecure() 
                             && "****".equals(Form.get(request, fieldName))) {
                        // Special handling to allow for unchanged password fields
                        value = existingProperties.get(name);
                    }
                    else {
                        // For single-value fields, a missing value is an error only when the
                        // property is required. A present value must be in the allowed list when
                        // that list is non-empty.
                        value = Form.get(request, fieldName);
                        if (value == null && property.isRequired()) {
                            errors.addFieldError(
                                fieldName,
                                TranslateMessage.translate(
                                    "PropertyRequiredFieldError", 
                                    (label == null ? name : label)));
                        }
                        else if (value != null) {
                            List<String> allowedValues = Arrays.asList(property.getAllowedValues());
                            if (!allowedValues.isEmpty()
                                && !allowedValues.contains(value)) {
                                String input = value + "|" + 
                                               (label == null ? name : label);
                                errors.addFieldError(fieldName, TranslateMessage.translate("PropertyValueNotAllowedError", input));
                            }
                        }
                    }
                    // A missing value is stored as an empty string, so every overridable property
                    // gets an entry on the trigger.
                    if (value != null) {
                        trigger.setProperty(name, value);
                    }
                    else {
                        trigger.setProperty(name, "");
                    }
                }
            }
        }
    }

    private void saveRunWorkflowCommonAttributes(HttpServletRequest request, FormErrors errors)
    throws Exception {

        RunWorkflowTriggerInterface trigger = (RunWorkflowTriggerInterface) getTrigger(request);

        // The build-life script is mandatory for run-workflow triggers. A null value adds an error
        // and keeps the previous script.
        String script = Form.get(request, "scheduleBuildLifeScript");
        if (script != null) {
            trigger.setScript(script);
        }
        else {
            errors.addFieldError("scheduleBuildLifeScript",
                TranslateMessage.translate("BuildLifeScriptSelectError"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DynamicResponse cancelSecurity(HttpServletRequest request,
            HttpServletResponse response) throws Exception 
    {
        Conversation conversation = getConversation(request);
        // Closes the conversation without committing and returns to the workflow page.
        Workflow workflow = getWorkflow(request);
        conversation.close();
        return new RedirectResponse(methodUrl("viewWorkflow"))
                            .addParam("workflowId", workflow.getId());
    }

    /**
     * Sets whether the associated source configs will ignore
     * repository trigger requests.
     */
    public DynamicResponse setIgnoringRepositoryTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request);
        // A secondary process has no build profile. In that case nothing changes, but the redirect
        // still happens.
        BuildProfile buildProfile = workflow.getBuildProfile();

        if (buildProfile != null) {
            final boolean ignoringRepositoryTrigger 
                = Form.getBoolean(request, "ignoringRepositoryTrigger");

            // The same ignore flag is applied to every source configuration of the build profile,
            // followed by a single commit.
            for (SourceConfig sourceConfig : buildProfile.getSourceConfigs()) {
                sourceConfig.setIgnoringRepositoryTrigger(ignoringRepositoryTrigger);
            }

            conversation.commit();
        }

        return new RedirectResponse(methodUrl("viewTriggers")).addParam("workflowId", workflow.getId());
    }

    /**
     * method to enable or disable triggers
     * @param request http request
     * @param response http response
     */
    public DynamicResponse setEnabledWorkflowTrigger(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        Workflow workflow = null;
        try {
            Trigger trigger = null; 
            // getTrigger throws instead of returning null, so in practice the trigger's own
            // workflow is used.
            trigger = getTrigger(request);
            if (trigger == null) {
                workflow = getWorkflow(request);
            }
            else {
                workflow = trigger.getWorkflow();
                // Boolean.parseBoolean is true only for "true", ignoring case. A missing or other
                // value disables the trigger.
                boolean enabled = Boolean.parseBoolean(request.getParameter("enabled"));
                trigger.setEnabled(enabled);
            }
        } finally {
            // The commit in the finally block also runs when the lookup throws. The exception
            // still propagates after that.
            conversation.commit();
        }
        return new RedirectResponse(methodUrl("viewTriggers")).addParam("workflowId", workflow.getId());
    }

    /**
     * Forwards the user to the jsp to add a property.
     */
    public DynamicResponse newProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        getWorkflow(request, true);
        setEditMode(request);
        // Only automation plugins that define an automation property sheet are offered. pluginMap
        // maps each plugin's id, as a string, to its property sheets, for the page to show.
        List<AutomationPlugin> automationPlugins = new ArrayList<>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        Map<String, Set<PropSheet>> pluginMap = new HashMap<>();
        for (AutomationPlugin plugin : plugins) {
            if (plugin.getAutomationPropSheetDef() != null) {
               automationPlugins.add(plugin);
               PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
               String id = plugin.getId().toString();
               pluginMap.put(id, propSheetDef.getPropSheetList());
            }
        }
        request.setAttribute("pluginTypeList", automationPlugins);
        request.setAttribute("pluginMap", pluginMap);
        // The agent pool list is attached to the forward response instead of being set as a
        // request attribute as in viewProperty.
        return new ForwardResponse(jspUrl("viewProperty"))
            .addAttr("agentPoolList", AgentPoolFactory.getInstance().restoreAll());
    }

    /**
     * Forwards the user to the jsp to edit a property.
     */
    public DynamicResponse editProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewProperty"));
    }

    /**
     * Forwards the user to the jsp that can view the properties of the workflow.
     *
     * @param request
     *            The http request to extract the workflow property from.
     * @param response
     *            The http response to forward to.
     *
     * @return The Dynamic Response forwarding to the jsp.
     */
    public DynamicResponse viewProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        
        // The property is looked up first, which caches it. When it was not cached, the lookup
        // also restores the workflow.
        getWorkflowProperty(request); 
        getWorkflow(request, true);
        
        // The property page always opens in edit mode, so the conversation stays open until save
        // or cancel.
        setEditMode(request);

        request.setAttribute("agentPoolList", AgentPoolFactory.getInstance().restoreAll());

        JobConfig[] usableJobs = JobConfigFactory.getInstance().restoreAll();
        ArrayList<JobConfig> libraryJobList = new ArrayList<JobConfig>();

        // Only active jobs that are not hidden are offered as value sources in the job library
        // list.
        for (JobConfig job : usableJobs) {
            if (job.isActive() && !job.isHidden()) {
                libraryJobList.add(job);
            }
        }
        
        List<AutomationPlugin> automationPlugins = new ArrayList<>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        Map<String, Set<PropSheet>> pluginMap = new HashMap<>();
        for (AutomationPlugin plugin : plugins) {
            if (plugin.getAutomationPropSheetDef() != null) {
                 automationPlugins.add(plugin);
                 PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
                 String id = plugin.getId().toString();
                 pluginMap.put(id, propSheetDef.getPropSheetList());
            }
        }
        
        request.setAttribute("pluginTypeList", automationPlugins);
        request.setAttribute("pluginMap", pluginMap);
        request.setAttribute("libJobList", libraryJobList);
        return new ForwardResponse(jspUrl("viewProperty"));
    }
    
    /**
     * Relocate the property from the original index to a new index.
     * @param request the http request to extract the workflow and indexes from.
     * @return RedirectResponse to the viewWorkflow
     */
    public DynamicResponse moveProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // Starts a conversation for this one reorder, which is committed and closed before the
        // redirect.
        Conversation conversation = ConversationRegistry.begin(request);
        Workflow workflow = getWorkflow(request, true);
        WorkflowProperty[] properties = workflow.getPropertyArray();
        
        Integer fromIndex = Form.getIndex(request, "workflowPropSeq");
        Integer toIndex = Form.getIndex(request, "toworkflowPropSeq");

        if (0 <= fromIndex && fromIndex < properties.length) {
            // The target index is clamped to the list bounds. For example, with 5 properties a
            // target of 9 becomes 4 and a target of -2 becomes 0. An out-of-range source index
            // skips the move, but the conversation is still committed.
            toIndex = Math.max(0, Math.min(toIndex, properties.length - 1));
            workflow.moveProperty(fromIndex, toIndex);
        }

        conversation.commitAndClose();
         
        return new RedirectResponse(methodUrl("viewWorkflow"))
                        .addParam("workflowId", workflow.getId());
    }
    
    /**
     * Saves the state of adding or editing a property.
     * @param request The http request to extract the property from.
     * @param response The http response to forward to.
     * @return the Dynamic Response forwarding to the jsp.
     */
    public DynamicResponse saveProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception 
    {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request, true);
        // A null property means a new one is being added. The index is read again to tell an add
        // from an edit when redirecting.
        WorkflowProperty property = getWorkflowProperty(request);
        Integer propSeq = Form.getIndex(request, "workflowPropSeq");

        DynamicResponse result = null;
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        boolean isUserMayOverride = Form.getBoolean(request, "isUserMayOverride");
        boolean isSaveToBuildConfig = Form.getBoolean(request, "saveToBuildConfig");
        
        // These fields stay at their defaults unless the property may be overridden by users. A
        // fixed property has no label, script, job or plugin.
        String label = null;
        boolean isRequired = false;
        String allowedValuesString = null;
        String allowedValuesScript = null;
        String valueSource = null;
        String valueScript = null;
        String inputProps = null;
        String pluginType = null;
        Long jobConfigId = null;
        
        String value = null;
        String[] allowedValues = null;
        PropertyInterfaceTypeEnum type = null;
        AgentFilter agentFilter = null;
        JobConfig jobConfig = null;
        Set<String> inputPropertyNamesSet = new LinkedHashSet<String>();

        FormErrors errors = new FormErrors();
         
        // only a property the user may override has a type, label and value source
        if (isUserMayOverride) {
            // A user-overridable property needs an interface type. A missing typeId adds an error,
            // so type stays null only when errors exist.
            Integer typeId = Form.getInteger(request, "propertyType");
            if (typeId != null) {
                type = PropertyInterfaceTypeEnum.getEnum(typeId);
            }
            else {
                errors.addFieldError("propertyType", TranslateMessage.translate("InterfaceTypeIsRequiredError"));
            }
            
            label = Form.get(request, "label");
            isRequired = Form.getBoolean(request, "isRequired");
            allowedValuesString = Form.get(request, "allowedValues");
            allowedValuesScript = Form.get(request, "allowedValuesScript"); 
            valueSource = Form.get(request, "valueSource");
            valueScript = Form.get(request, "valueScript");
            inputProps = Form.get(request, "inputProperties");
            pluginType = Form.get(request, "pluginTypeList");
            jobConfigId = Form.getId(request, "jobConfigId");
        }
        else {
            // a fixed property is always a text value
            type = PropertyInterfaceTypeEnum.TEXT;

            // A fixed property is text-only and is never saved to build configurations, whatever
            // the checkbox says.
            isSaveToBuildConfig = false;
        }

        if (name == null)
        {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            WorkflowTemplate template = workflow.getTemplate();
            Project project = workflow.getProject();
            ProjectTemplate projectTemplate = project.getTemplate();
            WorkflowProperty existingNamedProp = workflow.getProperty(name);
            WorkflowTemplateProperty existingTemplateProperty = template.getProperty(name);
            ProjectTemplateProperty existingProjectProperty = projectTemplate.getProperty(name);
            
            // Name conflicts are checked in order: another property of this workflow, a property
            // of the workflow template, then one of the project template. Only the first match is
            // reported, and the length checks run only when no conflict was found.
            if (existingNamedProp != null && !existingNamedProp.equals(property)) {
                errors.addFieldError("name", TranslateMessage.translate("PropertyNameExistsError", name));
            }
            else if (existingTemplateProperty != null) {
                errors.addFieldError("name", TranslateMessage.translate("PropertyNameExistsProcessError", name));
            }
            else if (existingProjectProperty != null) {
                errors.addFieldError("name", TranslateMessage.translate("PropertyNameExistsProjectError", name));
            }
            else if (name.length() < 1) {
                errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
            }
            else if (name.length() > 256) {
                String length = Integer.toString(name.length());
                errors.addFieldError("name", TranslateMessage.translate("NameLengthError2", length));
            }
        }

        if (description != null && description.length() > 4000) {
            String length = Integer.toString(description.length());
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError2", length));
        }

        // Allowed values are split one per line, using the NEW_LINE_PATTERN field, and only for
        // multi-valued types. For other types allowedValues stays null.
        if (type != null && type.isMultiValued() && allowedValuesString != null) {
            allowedValues = NEW_LINE_PATTERN.split(allowedValuesString);
        }
        
        // the value is fixed, comes from a job execution, is scripted,
        // or is a default value entered for the property type
        if (! isUserMayOverride) {
            // The value source decides where the value comes from. A fixed property takes
            // "fixedValue", "job" runs a job, "scripted" runs a script, and anything else uses the
            // entered default for the type.
            value = Form.get(request, "fixedValue");
        }
        else if ("job".equalsIgnoreCase(valueSource)) {
            // A job-sourced value needs an agent pool selection and an existing job configuration.
            // Each missing piece adds its own error.
            agentFilter = new AgentPoolHelper().getJobAgentPoolSelection(request, errors, "agentPoolId", false, false);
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
            // Single-valued scripted properties need a value script. Multi-valued ones need an
            // allowed-values script instead, as checked further down.
            if (valueScript == null && type != null && ! type.isMultiValued()) {
                errors.addFieldError("valueScript", TranslateMessage.translate("PropertyScriptRequiredError"));
            }
            
            if (inputProps != null) {
                // Input property names are split one per line into a LinkedHashSet, which keeps
                // their order and drops duplicates.
                Collections.addAll(inputPropertyNamesSet, NEW_LINE_PATTERN.split(inputProps));
                Set<WorkflowProperty> inputProperties = null;
                try {
                    inputProperties = workflow.getPropertiesWithNames(inputPropertyNamesSet);
                }
                catch (IllegalArgumentException e) {
                    // Unknown input property names make the workflow throw
                    // IllegalArgumentException. Its message is shown as the inputProperties error.
                    errors.addFieldError("inputProperties", e.getMessage());
                }
                
                if (inputProperties != null) {
                    // Script inputs may only be checkbox, select or multi-select properties. Their
                    // values come from a fixed set the script can rely on.
                    List<PropertyInterfaceTypeEnum> allowedInputTypes 
                        = Arrays.asList(new PropertyInterfaceTypeEnum[] {
                            PropertyInterfaceTypeEnum.CHECKBOX,
                            PropertyInterfaceTypeEnum.SELECT,
                            PropertyInterfaceTypeEnum.MULTI_SELECT
                        });
                    for (WorkflowProperty inputProp : inputProperties) {
                        if (!allowedInputTypes.contains(inputProp.getInterfaceType())) {
                            StringBuilder message = new StringBuilder();
                            String input = inputProp.getName() + "|" + inputProp.getInterfaceType().getName();
                            message.append(TranslateMessage.translate("PropertyTypeNotAllowedError", input));
                            
                            // Builds the allowed type names as a comma-separated list, "name1,
                            // name2, name3", appended to the translated message.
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
            
            if (type != null && type.isMultiValued() && allowedValuesScript == null) {
                errors.addFieldError("allowedValuesScript", TranslateMessage.translate("PropertyScriptAllowedValuesRequiredError"));
            }
        }
        else {
            if (type != null && type.isTextSecure()) {
                // A secure value is read with a confirmation field. The property's current value
                // is passed along so an unchanged field can keep it.
                value = Form.getPasswordAndConfirm(
                                request, 
                                errors, 
                                "secureValue", 
                                "valueConfirm", 
                                (property == null ? null : property.getPropertyValue().getValue()));
                // Secure values are never saved to build configurations.
                isSaveToBuildConfig = false;
            }
            else if (type != null && type.isMultiSelect()) {
                value = Form.get(request, "multiSelectValue");
            }
            else if (type != null && type.isCheckbox()) {
                value = Form.get(request, "checkboxValue");
            }
            else if (type != null && type.isTextArea()) {
                value = Form.get(request, "textAreaValue");
            }
            else if (type != null && type.isIntegrationPlugin()) {
                // Integration-plugin properties need a plugin type. A blank or whitespace-only
                // selection counts as missing, and the value is the chosen property group.
                if (StringUtils.trimToEmpty(pluginType).isEmpty()) {
                    errors.addFieldError("pluginList", 
                                     TranslateMessage.translate("PropertyPluginSelectError"));
                }
                value = Form.get(request, "propertyGroupList");
            } 
            else if (type != null && type.isAgentPool()) {
                value = Form.get(request, "agentPoolList");
            } 
            else {
                value = Form.get(request, "value");
            }
            // A multi-valued type with a typed-in default must have a list of allowed values.
            if (type != null && type.isMultiValued() && allowedValues == null) {
                errors.addFieldError("allowedValues", TranslateMessage.translate("PropertyScriptAllowedValuesRequiredError"));
            }
            
            // treat an empty value as no value
            if (value != null) {
                // Multi-select values are trimmed item by item, and an all-blank result counts as
                // no value.
                if (type != null && type.isMultiSelect()) {
                    value = this.trimMultiSelectValues(value.trim());
                }
                if (value.length() == 0) {
                    value = null;
                }
            }
            
            // A checkbox with no value is stored as "false". Any other missing value becomes an
            // empty string, so value is never null after this step.
            if (type != null && type.isCheckbox() && value == null) {
                // a checkbox always has a value, checked or not checked = true or false, respectively
                value = "false";
            }
            else if (value == null) {
                // store an empty string rather than no value
                value = "";
            }
            
            if (value != null && value.length() > 0) {
                List<String> values = new ArrayList<String>();
                // Multi-select defaults are split on commas before the subset check. For example,
                // allowed [x, y] with value "x,z" is rejected because z is not allowed.
                if (type != null && type.isMultiSelect()) {
                    Collections.addAll(values, COMMA_PATTERN.split(value));
                }
                else {
                    values.add(value);
                }
                
                if (type != null && type.isMultiValued() 
                        && allowedValues != null 
                        && !Arrays.asList(allowedValues).containsAll(values)) {
                    errors.addFieldError("value", TranslateMessage.translate("PropertyDefaultValueAllowedValueError"));
                }
            }
        }
        // Only user-overridable properties have a label, limited to 256 characters.
        if (label != null && label.length() > 256) {
            errors.addFieldError("label", TranslateMessage.translate("PropertyLabelLengthError"));
        }
        
        if (errors.isEmpty())
        {
            // A new property is created and added to the workflow. An existing one is renamed only
            // when the name changed.
            if (property == null)
            {
                property = new WorkflowProperty(name, type);
                workflow.addProperty(property);
            }
            else if (!property.getName().equals(name)) {
                property.setName(name);
            }
            
            property.setAllowedValues(allowedValues);
            property.setDescription(description);
            property.setInputProperties(inputPropertyNamesSet);
            property.setInterfaceType(type);
            property.setJobExecutionAgentFilter(agentFilter);
            property.setJobExecutionJobConfig(jobConfig);
            property.setLabel(label);
            // type is non-null here: it can only be null when the interface type was missing, and
            // that case always adds an error. The secure flag decides how the value is stored.
            property.setPropertyValue(value, type.isTextSecure());
            property.setRequired(isRequired);
            property.setUserMayOverride(isUserMayOverride);
            property.setSaveToBuildConfig(isSaveToBuildConfig);
            property.setPluginType(pluginType);

            // Scripts are kept only for the scripted source. The allowed-values script is kept
            // only for multi-valued types, and every other case clears both, so switching the
            // source removes old scripts.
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
            
            // The workflow is stored, and the conversation is committed and closed in one step.
            workflow.store();

            conversation.commitAndClose();
            
            if (propSeq == null) {
                propSeq = new Integer(workflow.getPropertyArray().length - 1);
            }
            
            result = new RedirectResponse(methodUrl("viewWorkflow", false))
                            .addParam("workflowId", workflow.getId());
        }
        else
        {
            request.setAttribute("errors", errors);
            
            // A missing property means the user was adding, so errors return to newProperty.
            // Otherwise they return to editProperty, where the cached property keeps the user's
            // changes.
            if (property == null) {
                result = new ForwardResponse(methodUrl("newProperty"));
            }
            else {
                result = new ForwardResponse(methodUrl("editProperty"));
            }
        }

        return result;
    }
    
    /**
     * Cancels editing and forwards to the workflow viewer.
     *
     * @param request the http request to extract the workflow from.
     * @param response the http response to forward to.
     *
     * @return the dynamic response forwarding to the jsp.
     */
    public DynamicResponse cancelProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {

        DynamicResponse result = null;

        Conversation conv = getConversation(request);
        // The workflow is read before the changes are discarded, so its id is still available for
        // the redirect.
        Workflow workflow = getWorkflow(request, true);

        conv.cancelAndClose();

        result = new RedirectResponse(methodUrl("viewWorkflow", false))
                                        .addParam("workflowId", workflow.getId());
        
        return result;
    }

    /**
     * Removes a property from a workflow.
     *
     * @param request the http request to extract the property from.
     * @param response the http response to forward to.
     * @return viewWorkflow after the property has been removed.
     */
    public DynamicResponse removeProperty(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // Starts a conversation for the removal. The property is found through the cached
        // workflowProp attribute or the workflowPropSeq index.
        Conversation conversation = ConversationRegistry.begin(request);

        Workflow workflow = getWorkflow(request, true);
        WorkflowProperty property = getWorkflowProperty(request);

        // The property is removed and the workflow stored, then the change is committed and the
        // conversation closed.
        workflow.removeProperty(property);
        workflow.store();

        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewWorkflow")).addParam("workflowId", workflow.getId());
    }

    /**
     * Transforms multi-select list values into a comma separated list, trimming 
     * each value as the list is built.
     * @param value A comma separated list
     * @return the comma separated list of trimmed values
     */
    @Override
    protected String trimMultiSelectValues(String value) {
        // Splits on COMMA_PATTERN, trims each item and rejoins with commas. For example, " a , b
        // ,c" becomes "a,b,c". Blank items are kept as empty entries between commas.
        String[] values = COMMA_PATTERN.split(value);
        if (values != null) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < values.length; ++i) {
                String v = (values[i] == null ? "" : values[i].trim());
                if (i > 0) {
                    result.append(",");
                }
                result.append(v);
            }
            
            value = result.toString();
        }
        return value;
    }

    /**
     * Get an {@link AbstractSecuredPersistent} object from a request.
     * @param request Servlet Request
     * @return AbstractSecuredPersistent object
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
    throws Exception {
        Workflow workflow = null;
        try {
            // Returns null instead of redirecting when no workflow is found. The security pages
            // then get null for a missing workflow.
            workflow = getWorkflow(request);
        }
        catch (DynamicResponseException e) {
            // ignore
        }
        return workflow;
    }

    public DynamicResponse newBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        getOrBeginConversation(request);
        // Only checks that the workflow exists. Without a buildConfigurationId,
        // getBuildConfiguration later returns whatever configuration the conversation still holds,
        // or null.
        getWorkflow(request, true);
        return new ForwardResponse(methodUrl("editBuildConfiguration"));
    }

    public DynamicResponse editBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // Edit mode is set first, so viewBuildConfiguration keeps the conversation open for save
        // or cancel.
        setEditMode(request);

        getWorkflow(request, true);
        getBuildConfiguration(request);

        return new ForwardResponse(methodUrl("viewBuildConfiguration"));
    }

    public DynamicResponse cancelBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getConversation(request);
        Workflow workflow = getWorkflow(request, true);
        BuildConfiguration buildConfiguration = getBuildConfiguration(request);

        // Changes are discarded after the workflow and configuration are read. A saved
        // configuration returns to its own page, and a missing one returns to the workflow page.
        conversation.cancelAndClose();

        DynamicResponse result = null;
        // return to the existing build configuration
        if (buildConfiguration != null) {
            result = new RedirectResponse(methodUrl("viewBuildConfiguration"))
                                            .addParam("workflowId", workflow.getId())
                                            .addParam("buildConfigurationId", buildConfiguration.getId());
        }
        else if (buildConfiguration == null) {
            // no build configuration yet, show workflow
            result = new RedirectResponse(methodUrl("viewWorkflow", false))
                                            .addParam("workflowId", workflow.getId());
        }
        return result;
    }

    public DynamicResponse viewInactiveBuildConfigurations(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getWorkflow(request, true);
        // The viewInactive flag makes the workflow page list inactive build configurations.
        request.setAttribute("viewInactive", true);
        return new ForwardResponse(methodUrl("viewWorkflow"));
    }

    public DynamicResponse inactivateBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        Workflow workflow = getWorkflow(request, true);

        BuildConfiguration buildConfig = getBuildConfiguration(request);

        // The configuration is flagged inactive, then the unit of work is committed and the
        // conversation closed before returning to the workflow page.
        buildConfig.setInactive(true);

        conversation.getUow().commit();
        conversation.close();

        return new RedirectResponse(methodUrl("viewWorkflow")).addParam("workflowId", workflow.getId());
    }

    public DynamicResponse activateBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception 
    {
        Conversation conversation = getOrBeginConversation(request);

        Workflow workflow = getWorkflow(request, true);

        BuildConfiguration buildConfig = getBuildConfiguration(request);

        // Reactivation returns to the inactive list, because that is where the action is offered.
        buildConfig.setInactive(false);

        conversation.getUow().commit();
        conversation.close();

        return new RedirectResponse(methodUrl("viewInactiveBuildConfigurations")).addParam("workflowId", workflow.getId());
    }

    public DynamicResponse deleteBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        FormErrors errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        Workflow workflow = getWorkflow(request, true);
        BuildConfiguration buildConfig = getBuildConfiguration(request);
        try {
            // When delete throws UnableToDeleteException, nothing is committed. The conversation
            // stays open, and the inactive list is shown with the error.
            buildConfig.delete();
            conversation.getUow().commit();
            conversation.close();
        }
        catch (UnableToDeleteException e) {
            errors.addFieldError("buildConfigurationList", e.getMessage());
            request.setAttribute("errors", errors);
            return new ForwardResponse(methodUrl("viewInactiveBuildConfigurations"));
        }

        return new RedirectResponse(methodUrl("viewInactiveBuildConfigurations"))
                                        .addParam("workflowId", workflow.getId());
    }

    public DynamicResponse viewBuildConfiguration(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        Conversation conv = getOrBeginConversation(request);

        Workflow workflow = getWorkflow(request, true);
        BuildConfiguration buildConfiguration = getBuildConfiguration(request);

        this.collectAllBuildConfigurationProperties(request, workflow, buildConfiguration);

        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewBuildConfiguration"));
    }

    /**
     * Builds a set of all the properties associated with the workflow, 
     *  both current and potential.
     */
    private void collectAllBuildConfigurationProperties(HttpServletRequest request, 
            Workflow workflow,
            BuildConfiguration buildConfiguration) 
    {
        // collect the properties the user may override
        List<ProcessLevelPropertyTemplate> properties = new ArrayList<ProcessLevelPropertyTemplate>();
        // Starts from the template properties the user may override, which are the only ones a
        // build configuration can set.
        for (ProcessLevelPropertyTemplate property : workflow.getAllTemplateProperties()) {
            if (property.isUserMayOverride()) {
                properties.add(property);
            }
        }

        // For an existing configuration, the values it already has are exposed, and configured
        // names that are no longer overridable are detected.
        if (buildConfiguration != null) {
            request.setAttribute("buildConfigurationConfiguredProperties", buildConfiguration.getProperties());

            // detect properties which are defined for the build configuration that have expired
            List<String> potentialProps = new ArrayList<String>();
            for (ProcessLevelPropertyTemplate property : properties) {
                potentialProps.add(property.getName());
            }

            FormErrors errors = new FormErrors();

            Map<String, String> expiringProps = new HashMap<String, String>();
            for (Map.Entry<String, String> e : buildConfiguration.getProperties().entrySet()) {
                // A configured property is expiring when its name is no longer among the
                // overridable template properties. For example, configured {env, old} with only
                // env overridable marks old as expiring.
                if (!potentialProps.contains(e.getKey())) {
                    expiringProps.put(e.getKey(), e.getValue());
                }
            }

            if (!expiringProps.isEmpty()) {
                for (String propName : expiringProps.keySet()) {
                    // Each expiring property gets a field error keyed "property:" plus its name,
                    // so the page shows the warning next to that field.
                    errors.addFieldError("property:"+ propName, 
                            TranslateMessage.translate("BuildConfigurationExpiringError"));

                    // When an expiring name still matches a template property that is no longer
                    // overridable, that template is added back to the list so its field can still
                    // be shown.
                    for (ProcessLevelPropertyTemplate property : workflow.getAllTemplateProperties()) {
                        if (property.getName().equals(propName)) {
                            properties.add(property);
                        }
                    }
                }

                request.setAttribute("buildConfigurationExpiringProperties", expiringProps);
                request.setAttribute("errors", errors);
            }
        }

        // The list holds the overridable templates plus any re-added expiring ones, and it is
        // always set, even for a new configuration.
        request.setAttribute("buildConfigurationProperties", properties);
    }


    public DynamicResponse saveBuildConfiguration(HttpServletRequest request, 
                                                  HttpServletResponse response) throws Exception {
        Workflow workflow = getWorkflow(request, true);
        BuildProfile buildProfile = workflow.getBuildProfile();

        // A null configuration means a new one is being created. It is built from the form when
        // the save succeeds.
        BuildConfiguration buildConfiguration = getBuildConfiguration(request);

        Conversation conversation = getConversation(request);

        final String name = Form.get(request, "name");
        final String description = Form.get(request, "description");

        FormErrors errors = new FormErrors();

        // Names must be non-empty and at most 255 characters. The description may be empty but at
        // most 4000 characters.
        if (StringUtil.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            String length = Integer.toString(name.length());
            errors.addFieldError("name", TranslateMessage.translate("NameLengthError2", length));
        }

        if (!StringUtil.isEmpty(description) 
            && description.length() > 4000) {
            String length = Integer.toString(description.length());
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError2", length));
        }

        // Configuration names are unique within the build profile. A match with the configuration
        // being edited is allowed.
        BuildConfiguration potentialConflict 
                               = workflow.getBuildProfile().getBuildConfigurationForName(name);
        if (potentialConflict != null && !potentialConflict.equals(buildConfiguration)) {
            errors.addFieldError("name", 
                    TranslateMessage.translate("BuildConfigurationAlreadyExistsError", name));
        }

        Map<String, ProcessLevelPropertyTemplate> potentialProperties 
                   = new HashMap<String, ProcessLevelPropertyTemplate>();
        // Only user-overridable template properties are accepted. A submitted "property:" field
        // for any other name is ignored.
        for (ProcessLevelPropertyTemplate prop : workflow.getAllTemplateProperties()) {
            if (prop.isUserMayOverride()) {
                potentialProperties.put(prop.getName(), prop);
            }
        }

        Map<String, String> propMap = new HashMap<String, String>();
        Map<String, String> securePropMap = new HashMap<String, String>();

        final String propPrefix = "property:";

        Set<String> paramNames = Form.getParameterNamesStartingWith(request, propPrefix);
        for (String paramName : paramNames) {
            // Strips the prefix to get the property name. For example, "property:env" becomes
            // "env".
            String propName = paramName.substring(propPrefix.length());
            ProcessLevelPropertyTemplate propTemplate = potentialProperties.get(propName);

            if (propTemplate != null) {

                if (propTemplate.isSecure()) {
                    // The stored secure value is decrypted and passed as the current value, so the
                    // password field can keep it when left unchanged. A new configuration has
                    // none.
                    String currentValue = (buildConfiguration != null 
                                          ? CryptStringUtil.decrypt(buildConfiguration.getProperty(propName))
                                          : null);

                    String secureVal = Form.getPasswordAndConfirm(request, errors, paramName, currentValue);
                    // Secure and plain values go into separate maps. Empty results are dropped, so
                    // an empty field removes that property from the configuration.
                    if (!StringUtil.isEmpty(secureVal)) {
                        securePropMap.put(propName, secureVal);
                    }
                }
                else {
                    // add to the string property values
                    String[] propValList = Form.getStringValues(request, paramName);

                    // Multiple values of one field are joined with commas. For example, ["a", "b"]
                    // becomes "a,b".
                    String propVal = StringUtils.join(propValList, ',');

                    if (!StringUtil.isEmpty(propVal)) {
                        propMap.put(propName, propVal);
                    }
                }
            }
        }

        DynamicResponse result = null;

        if (errors.isEmpty()) {
            // An existing configuration gets its name, description and both property maps
            // replaced. A new one is constructed on the workflow's build profile.
            if (buildConfiguration != null) {
                buildConfiguration.setName(name);
                buildConfiguration.setDescription(description);
                buildConfiguration.setProperties(propMap, securePropMap);
            }
            else {
                buildConfiguration = new BuildConfiguration(name, description, buildProfile, propMap, securePropMap);
            }

            // The configuration is stored, then the unit of work is committed and the conversation
            // closed before redirecting to the saved configuration.
            buildConfiguration.store();

            conversation.getUow().commit();
            conversation.close();


            result = new RedirectResponse(methodUrl("viewBuildConfiguration"))
                                                .addParam("workflowId", workflow.getId())
                                                .addParam("buildConfigurationId", buildConfiguration.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // keep the form values for redisplay
            request.setAttribute("name", name == null ? "" : name);
            // On errors the raw name, description and "property:" values are echoed back as
            // request attributes, so the edit form redisplays what was entered. Multiple values
            // are joined with commas.
            request.setAttribute("description", description == null ? "" : description);

            Map<String, Object> param2value = new HashMap<String, Object>();
            for (String paramName : Form.getParameterNamesStartingWith(request, "property:")) {
                String[] values = Form.getStringValues(request, paramName);
                if (values != null) {
                    param2value.put(paramName, StringUtils.join(values, ','));
                }
            }

            request.setAttribute("propertyValues", param2value);
            // Forwarding to editBuildConfiguration keeps the same conversation and cached
            // configuration for the next attempt.
            result = new ForwardResponse(methodUrl("editBuildConfiguration"));
        }
        return result;
    }

    /**
     * Get a build configuration from the request.
     * @param request The request to extract the build configuration from.
     * @return The build configuration from the conversation.
     */
    private BuildConfiguration getBuildConfiguration(HttpServletRequest request) throws Exception {
        BuildConfiguration result = null;

        Conversation conversation = getConversation(request);
        // A buildConfigurationId different from the cached configuration's id restores that
        // configuration. With no id, the cached one is reused.
        Long id = Form.getId(request, "buildConfigurationId");
        result = (BuildConfiguration) conversation.getAttribute("buildConfiguration");

        if (id != null && (result == null || !result.getId().equals(id))) {
            result = BuildConfigurationFactory.getInstance().restore(id);
        }
        
        // The cache always matches the result. A null result removes the attribute, so the next
        // request without an id sees no configuration.
        if (result != null) {
            conversation.setAttribute("buildConfiguration", result);
        }
        else {
            conversation.removeAttribute("buildConfiguration");
        }

        return result;
    }
    
    /**
     * Updates the derived properties of the workflow.
     */
    public DynamicResponse updateDerivedPropertiesAjax(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Checks the workflow, including view permission, then hands the request to
        // WorkflowPropertyTaskHelper, which writes the AJAX response.
        Workflow workflow = getWorkflow(request);
        WorkflowPropertyTaskHelper helper = new WorkflowPropertyTaskHelper();
        return helper.updateDerivedPropertiesAjax(workflow, request, response);
    }
    
    
}
