/*
 * Handles the admin web actions for one project: creating it from a template, editing, copying,
 * activating, deleting, and browsing or exporting its audit trail. Most actions begin or join a
 * Conversation and load the project through getProject, which caches it in the conversation under
 * PROJECT and checks view permission. They then change the project, commit the conversation's unit
 * of work, and redirect or forward to a JSP. The chosen ProjectTemplate is carried between
 * requests in the conversation attribute "projectTemplate", which newProject or viewProject set
 * and saveProject and updateDerivedPropertiesAjax read.
 */
package com.torrotix.ubuild.web.admin.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.CSVUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.TemplatedProjectCreationException;
import com.torrotix.ubuild.domain.project.TemplatedProjectHelper;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.persistence.auditing.AuditHelper;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResult;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResults;
import com.torrotix.ubuild.web.admin.project.template.ProjectTemplatePropertyTaskHelper;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.ContentDownloadResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.NoSuchDestinationException;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.dashboard.DashboardTasks;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The request handlers are public methods taking the request and response and returning a
 * DynamicResponse; methodUrl and jspUrl build their addresses from a method or page name. Security
 * screens inherited from the parent act on whatever getSecuredPersistent returns.
 */
public class ProjectTasks extends ProjectAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {
    private static final Logger log = Logger.getLogger(ProjectTasks.class);

    /**
     * Key under which the current project is cached in the conversation, and under which saved
     * projects are also placed on the request.
     */
    public static final String PROJECT = "project";
    /**
     * Method names passed to methodUrl, so each must match a handler method name in this class.
     */
    public static final String VIEW_LIST = "viewList";
    public static final String VIEW_PROJECT = "viewProject";
    public static final String VIEW_INACTIVES = "viewInactives";

    /**
     * Upper bound on description length enforced by checkCommonFields; the name has its own
     * separate limit of 255.
     */
    public static final int DESCRIPTION_MAX_LENGTH = 999;

    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";

    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";
    
    public static final String PROJECT_TYPE_FROM_TEMPLATE = "From Template";
    public static final String PROJECT_TYPE_TEMPLATE = "Template";
    public static final String PROJECT_TYPE_LIFE_CYCLE_BASED = "Life-Cycle Based";
    public static final String PROJECT_TYPE_NON_LIFE_CYCLE_BASED = "Non-Life-Cycle Based";
    
    /**
     * Page size for the on-screen audit query; exportCSV sets no pagination and writes every
     * matching row.
     */
    public static final int AUDITS_PER_PAGE = 50;

    /**
     * Resolves the project for this request. A "projectId" parameter wins over the cached
     * conversation value, so switching projects in the same conversation reloads the project.
     * Without the parameter, the cached project is reused.
     */
    public Project getProject(HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {
        Conversation conversation = getConversation(request);
        Project project = (Project) conversation.getAttribute(PROJECT);
        
        Long projectId = Form.getId(request, "projectId");
        if (projectId != null) {
            // Only restores when nothing is cached or the cached id differs, so repeated requests
            // for the same project reuse the conversation's instance and any unsaved changes on
            // it.
            if (project == null || !projectId.equals(project.getId())) {
                try {
                    project = ProjectFactory.getInstance().restore(projectId);
                }
                catch (PersistenceException e) {
                    // A failed restore is treated like a missing project: null is cached, which
                    // replaces any previous project, and the required check below decides whether
                    // that is an error.
                    project = null;
                }
                conversation.setAttribute(PROJECT, project);
            }
        }

        // With required=false, a null result is allowed; cancelProject, saveProject and
        // updateDerivedPropertiesAjax use that to cover new projects that do not exist yet.
        if (required && project == null) {
            throw new AttributeMissingException(
                TranslateMessage.translate("ProjectIsMissing"));
        }
        
        // Every non-null project returned by this method has passed a PROJECT_VIEW check, so
        // callers needing stronger rights, such as the audit actions, check again on top of this.
        if (project != null) {
            Authority.getInstance().assertPermission(project,
                    UBuildAction.PROJECT_VIEW);
        }
        
        return project;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Always starts from the dashboard crumb; the project crumb is added only when a project
        // can be resolved.
        BreadCrumbTrail trail = BreadCrumbTrail.createDashboardCrumbTrail();

        Project proj = null;
        // Failures to resolve the project are swallowed so that building the trail never fails a
        // page; the trail just stays at the dashboard level.
        try {
            proj = getProject(request, false);
        }
        catch (AttributeMissingException e) { /* do nothing */ }
        catch (DynamicResponseException e) { /* do nothing */ }

        if (proj != null) {
            // Links to the project dashboard of the non-admin ProjectTasks, not to this class's
            // viewProject.
            trail.add(new BreadCrumb(
                proj.getName(), 
                com.torrotix.ubuild.web.project.ProjectTasks
                    .methodUrl("viewDashboard")
                    + "?"
                    + "projectId"
                    + "=" + proj.getId()
            ));
        }

        return trail;
    }
    
    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The admin project list is shown on the dashboard, so the list action only forwards
        // there.
        return new ForwardResponse(
                com.torrotix.ubuild.web.dashboard.DashboardTasks.methodUrl(
                        "viewDashboard"));
    }
    
    public DynamicResponse markProjectInactive(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Begins or joins the conversation first so that getProject can cache the project in it
        // and the change below is committed with it.
        Conversation conversation = getOrBeginConversation(request);
        
        Project project = getProject(request, true);
        project.setActive(false);
        
        conversation.commitAndClose();
        
        // Passes the incoming "showAll" value through so the list keeps its filter; viewList in
        // turn forwards to the dashboard.
        return new RedirectResponse(methodUrl(VIEW_LIST))
               .addParam("showAll", request.getParameter("showAll")); 
    }
    
    public DynamicResponse markProjectActive(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        
        Project project = getProject(request, true);
        project.setActive(true);
        
        conversation.commitAndClose();
        
        return new RedirectResponse(methodUrl(VIEW_LIST))
                .addParam("showAll", request.getParameter("showAll"));  
    }
    
    /**
     * Deletes the project and goes to the dashboard. On failure it rolls back and forwards to the
     * project view with the error under the "name" field. In every path the conversation is closed
     * exactly once at the end.
     */
    public DynamicResponse deleteProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        Project project = null;
        DynamicResponse dr;
        FormErrors errors = new FormErrors();

        try {
            project = getProject(request, true);
            project.delete();
            
            dr = new RedirectResponse(
                    com.torrotix.ubuild.web.dashboard.DashboardTasks
                        .methodUrl("viewDashboard"));
            
            // Commit happens only after delete succeeded and the redirect was built; each failure
            // branch below cancels instead.
            conversation.commit();
        }
        catch (UnableToDeleteException e) {
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            errors.addFieldError("name", TranslateMessage.translate(
                "ProjectDeleteError", e.getMessage()));
            request.setAttribute("errors", errors);
            // Here project is non-null because getProject succeeded before delete threw, so its id
            // can be handed to the view.
            request.setAttribute("projectId", project.getId());
            dr = new ForwardResponse(
                    methodUrl(VIEW_PROJECT, false));
        }
        catch (PersistenceRuntimeException e) {
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            errors.addFieldError("name", TranslateMessage.translate(
                "ProjectDeleteError", e.getMessage()));
            request.setAttribute("errors", errors);
            request.setAttribute("projectId", project.getId());
            dr = new ForwardResponse(methodUrl(VIEW_PROJECT, false));
        }
        catch (AttributeMissingException e) {
            conversation.cancel();
            log.error(e.toString());
            log.debug(e, e);
            errors.addFieldError("name", TranslateMessage.translate(
                "ProjectDeleteError", e.getMessage()));
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl(VIEW_PROJECT, false));
        }

        // Closing after either commit or cancel releases the conversation, including the cached
        // project, whichever branch ran.
        conversation.close();

        return dr;
    }
    
    public DynamicResponse deactivateProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
            return setActive(request, response, false);
    }
    
    public DynamicResponse activateProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
            return setActive(request, response, true);
    }
    
    /**
     * Shared by activateProject and deactivateProject. It flips the active flag, commits, and
     * redirects back to the project view. Unlike markProjectActive and markProjectInactive, which
     * return to the list, it returns to the project page.
     */
    private DynamicResponse setActive(HttpServletRequest request,
                HttpServletResponse response, boolean active) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        
        Project project = null;
            
        project = getProject(request, true);    
        // The redirect only needs the id, so building it before the change does not affect the
        // outcome.
        DynamicResponse dr = new RedirectResponse(methodUrl(VIEW_PROJECT))
                    .addParam("projectId", project.getId()); 
        
        project.setActive(active);
        
        conversation.commit();
        conversation.close();
        
        return dr;
    }
    
    /**
     * Prepares the new-project form. Team spaces and resource roles are placed on the request for
     * the team and role choices that saveProject reads back. The template must be fixed in the
     * conversation before the form is shown, because saveProject reads it from there.
     */
    public DynamicResponse newProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        DynamicResponse dr;
        FormErrors errors = new FormErrors();
        
        List<TeamSpace> teamList =
            new SecurityHelper().getAllTeamsForCreatingResource();
        SecurityResourceType resType = null;
        List<SecurityResourceRole> resourceRoleList = null;
        
        resType =
            UBuildResourceType.TYPE_PROJECT.getResourceType();
        resourceRoleList = SecurityConfiguration.getResourceRoleFactory()
                .getAllResourceRolesForResourceType(resType);

        request.setAttribute(
                "teamSpaceList", teamList);
        request.setAttribute(
                "resourceRoleList", resourceRoleList);
        
        ProjectTemplate[] templates =
                ProjectTemplateFactory.getInstance().restoreAllActive();
        
        // Go ahead to the project page if there is only one template.
        if (templates.length == 1) {
            conversation.setAttribute("projectTemplate",
                    templates[0]);
            setEditMode(request);
            dr = new ForwardResponse(jspUrl("newProject"));
        }
        else {
            // Force them to select a project type if there are alternatives.
            Long projectTemplateId = Form.getId(
                request, "projectTemplateId");
            // Reached on first entry when several templates exist, and the error tells the
            // selection page why it is shown.
            if (projectTemplateId == null) {
                errors.addFieldError("projectType", TranslateMessage.translate(
                    "ProjectTemplateSelectError"));
                request.setAttribute("errors", errors);
                dr = new ForwardResponse(
                    jspUrl("selectProjectTemplate"));
            }
            else {
                // The chosen id comes from the selection page; the template is kept in the
                // conversation for saveProject and the derived-property AJAX calls.
                ProjectTemplate projectTemplate =
                    ProjectTemplateFactory.getInstance()
                        .restore(projectTemplateId);
                conversation.setAttribute("projectTemplate",
                    projectTemplate);
                setEditMode(request);
                dr = new ForwardResponse(jspUrl("newProject"));
            }
        }
        
        return dr;
    }
    
    public DynamicResponse editProject(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Edit mode is only a request attribute on the normal view, so editing reuses viewProject
        // and its JSP rather than a separate page.
        return new ForwardResponse(methodUrl(VIEW_PROJECT))
            .addAttr("mode", "edit");
    }
    
    /**
     * Shows one project. Besides loading it, it stores the project's own template in the
     * conversation. That lets saveProject and updateDerivedPropertiesAjax work on an existing
     * project the same way as on a new one.
     */
    public DynamicResponse viewProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        
        // Populate the attributes for displaying the JSP
        Project project = getProject(request, true);
        conversation.setAttribute("projectTemplate",
                project.getTemplate());
        
        // Get the user's subscription to *this* project (if it exists)
        UBuildUser user = UBuildUserFactory.getCurrent();
        NotificationSubscription subscription =
                NotificationSubscriptionFactory.getInstance()
                .restoreForUserAndProject(user, project);
        request.setAttribute("projectSubscription", subscription);
        
        // Copying needs PROJECT_CREATE on the source project; the flag is kept in the conversation
        // so the page can decide whether to offer the copy action.
        boolean canCopy = Authority.getInstance()
            .hasPermission(project, UBuildAction.PROJECT_CREATE);
        conversation.setAttribute("canCopy", canCopy);

        return new ForwardResponse(jspUrl("viewProject"));
    }
    
    public DynamicResponse viewInactives(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Sets the flag on the request and forwards, so the target handler sees it in the same
        // request.
        request.setAttribute(VIEW_INACTIVES, Boolean.TRUE);
        return new ForwardResponse(methodUrl(VIEW_PROJECT));
    }
    
    /**
     * Leaves the edit or create screen. The project is looked up before the conversation is closed
     * because getProject reads the cached project from the conversation.
     */
    public DynamicResponse cancelProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        DynamicResponse result;

        Project project = getProject(request, false);
        
        conversation.close();
        
        // An existing, already stored project returns to its view page. A missing or unsaved one
        // means the user was in the new-project popup, so the popup is closed instead.
        if (project != null && !project.isNew()) {
            result = new RedirectResponse(methodUrl(VIEW_PROJECT, false))
                        .addParam("projectId", project.getId());
        }
        else {
            result = new ClosePopupResponse();
        }
        
        return result;
    }
    
    public DynamicResponse cancelNewProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        conversation.close();
        
        return new ClosePopupResponse();
    }
    
    /**
     * Validates and saves both new and existing projects. A null project from getProject means
     * creation. Field errors, template property errors and creation errors all redisplay the form
     * with the errors on the request. A successful save commits the unit of work, closes the
     * conversation, and redirects to the project view.
     */
    public DynamicResponse saveProject(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        DynamicResponse result = null;
        
        Project project = getProject(request, false);
        FormErrors errors = new FormErrors();
        // Errors are put on the request up front so every path that forwards back to a JSP sees
        // the same FormErrors object.
        request.setAttribute("errors", errors);
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        String resourceRoleId = Form.get(request, "resourceRoleId");
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;
        // Multiple "tag" values are collected into a list; with none submitted the project gets an
        // empty tag list rather than null.
        String[] tagArray = Form.getValues(request, "tag");
        List<String> tags = new ArrayList<String>();
        if (tagArray != null) {
            tags.addAll(Arrays.asList(tagArray));
        }
        boolean isNew = false;
        
        // Team spaces and the role are read only when creating, because only a new project's
        // security resource is attached to teams here. Without a "resourceRoleId" the role stays
        // null.
        if (project == null) {
            teams = TeamInputHelper.getTeams(request, errors);
            if (resourceRoleId != null) {
                role = SecurityConfiguration.getResourceRoleFactory()
                        .getResourceRoleById(resourceRoleId);
            }
        }
        
        // Passing the current project lets an existing project keep its own name without a
        // duplicate-name error.
        checkCommonFields(name, description, project, errors);
        
        // Set earlier by newProject or viewProject; saveProject does not choose a template itself.
        ProjectTemplate template = (ProjectTemplate) conversation.getAttribute(
            "projectTemplate");
        Map<String, String> props = new TemplatePropertyReader()
                .readTemplateProperties(request, errors, (PropertyHolder) template);
        
        if (errors.isEmpty()) {
            try {
                TemplatedProjectHelper helper = new TemplatedProjectHelper();
                
                if (project == null) {
                    project = helper.createProject(name, template, props);

                    // associate security resource with team space(s)
                    TeamSpace systemTeam =
                        new SecurityHelper().getSystemTeamSpace();
                    SecurityResource resource = project.getSecurityResource();
                    for (TeamSpace team : teams) {
                        // Compared by reference to the system team instance, so only teams other
                        // than the system team receive the project's security resource with the
                        // chosen role.
                        if (team != systemTeam) {
                            // do not insert project security resource for the system team
                            team.addResource(role, resource);
                        }
                    }
                    
                    isNew = true;
                }
                else {
                    // An existing project is updated with its own template, not the one in the
                    // conversation, so its properties always follow the template it was created
                    // from.
                    helper.setProjectProperties(project, project.getTemplate(),
                        props);
                    project.setName(name);
                }
                
                project.setDescription(description);
                project.setTags(tags);

                // The project is stored and the unit of work committed before the conversation is
                // closed, so the changes are saved before the conversation is released.
                project.store();
                conversation.getUow().commit();
                conversation.close();
                    
                request.setAttribute(PROJECT, project);

                if (!isNew) {
                    result = new RedirectResponse(methodUrl(VIEW_PROJECT))
                        .addParam("projectId", project.getId());
                }
                else {
                    // A new project is created from a popup, so the redirect goes to the top
                    // window; edits stay in the current frame.
                    result = new RedirectTopResponse(methodUrl(VIEW_PROJECT))
                        .addParam("projectId", project.getId());
                }
            }
            catch (TemplatedProjectCreationException e) {
                log.warn(e);
                errors.addFieldError("properties", e.getMessage());
                setEditMode(request);
                if (project == null) {
                    result = new ForwardResponse(jspUrl("newProject"));
                }
                else {
                    result = new ForwardResponse(jspUrl("viewProject"));
                }
            }
        }
        else {
            request.setAttribute("errors", errors);
            
            // The team and role lists are only needed when the new-project form is shown again, as
            // with newProject.
            List<TeamSpace> teamList = new SecurityHelper()
                    .getAllTeamsForCreatingResource();
            
            SecurityResourceType resType =
                    UBuildResourceType.TYPE_PROJECT.getResourceType();
            List<SecurityResourceRole> resourceRoleList = SecurityConfiguration
                    .getResourceRoleFactory()
                    .getAllResourceRolesForResourceType(resType);
            
            if (template != null) {
                conversation.setAttribute("projectTemplate", template);
                setEditMode(request);

                if (project == null) {
                    request.setAttribute("teamSpaceList", teamList);
                    request.setAttribute("resourceRoleList",
                            resourceRoleList);
                    
                    result = new ForwardResponse(jspUrl("newProject"));
                }
                else {
                    result = new ForwardResponse(jspUrl("viewProject"));
                }
            }
        }
        
        return result;
    }

    /**
     * Loads the source project, which enforces view permission, and caches it in the conversation
     * so saveCopiedProject can find it. The copy form is then opened in edit mode.
     */
    public DynamicResponse copyProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);

        getProject(request, true);
        setEditMode(request);

        return new ForwardResponse(jspUrl("copyProject"));
    }
    
    public DynamicResponse cancelCopyProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);

        conversation.close();
        return new ClosePopupResponse();
    }
    
    /**
     * Creates a copy of the cached project under a new name and description. The copy shares the
     * source's settings through duplicate, and the new project is shown in the top window.
     */
    public DynamicResponse saveCopiedProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DynamicResponse dr = null;
        Conversation conversation = getConversation(request);

        FormErrors errors = new FormErrors();

        Project project = getProject(request, true);
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");

        // Passing null as the project means any existing project with this name, including the
        // source itself, counts as a conflict, so a copy always needs a different name.
        checkCommonFields(name, description, null, errors);

        if (errors.isEmpty()) {
            Project dupe = project.duplicate(name);

            dupe.setDescription(description);
            dupe.store();
            conversation.getUow().commit();
            conversation.close();

            request.setAttribute(PROJECT, dupe);
            dr = new RedirectTopResponse(methodUrl(
                VIEW_PROJECT)).addParam("projectId", dupe.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forwards to the copyProject handler rather than its JSP so the project is reloaded
            // and edit mode is set again.
            dr = new ForwardResponse(methodUrl(
                "copyProject"));
        }

        return dr;
    }
    
    /**
     * Adds field errors for the name and description and never throws for bad input. A null name
     * gets a required error, and an over-long name gets a length error. The name-uniqueness lookup
     * runs only when the name passed both checks.
     */
    public void checkCommonFields(String name, String description,
            Project project, FormErrors errors)
            throws Exception {
        Project conflict = null;
        
        if (name == null) {
            errors.addFieldError("name", TranslateMessage
                .translate("NameIsRequiredError"));
        }
        else if (name.length() > 255) {
            // The message argument is the limit and the overflow joined by "|"; for example, a
            // 300-character name gives "255|45".
            String input = "255|" + (name.length()
                - 255);
            errors.addFieldError("name", TranslateMessage.translate(
                "NameTooLongError", input));
        }
        else {
            conflict = ProjectFactory.getInstance().restoreForName(name);
        }

        if (description != null
            && description.length() > DESCRIPTION_MAX_LENGTH) {
            // Same format as the name check; for example, a 1010-character description gives
            // "999|11".
            String input = DESCRIPTION_MAX_LENGTH + "|" + (description.length()
                - DESCRIPTION_MAX_LENGTH);
            errors.addFieldError("description", TranslateMessage.translate(
                "DescriptionTooLongError", input));
        }

        // A project found under the same name is only a conflict when it is a different project
        // from the one being saved. A project renamed to its current name therefore passes.
        if (conflict != null
            && !conflict.equals(project)) {
            errors.addFieldError("name", TranslateMessage.translate(
                "NameAlreadyInUseError", name));
        }
    }

    /**
     * Lets the template property form refresh derived values without saving. The project may be
     * null while creating, and the template comes from the conversation, as in saveProject.
     */
    public DynamicResponse updateDerivedPropertiesAjax(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        
        Project project = getProject(request, false);

        ProjectTemplate projectTemplate = (ProjectTemplate)
            conversation.getAttribute("projectTemplate");
    
        ProjectTemplatePropertyTaskHelper helper =
            new ProjectTemplatePropertyTaskHelper();
    
        return helper.updateDerivedPropertiesAjax(projectTemplate,
            project, request, response);
    }

    @Override
    public DynamicResponse cancelSecurity(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);

        // The project must be resolved before closing the conversation, because its id is needed
        // for the redirect and it is read from the conversation.
        Project project = getProject(request, true);

        conversation.close();

        return new RedirectResponse(methodUrl(
                VIEW_PROJECT)).addParam("projectId", project.getId());
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        // Required, so the inherited security screens fail with a missing-project error rather
        // than working on nothing.
        return getProject(request, true);
    }
    
    /**
     * Opens the audit page. Besides the view check in getProject, it requires PROJECT_EDIT and
     * treats a user without it as asking for an unknown page. The user list fills the user filter
     * on the page.
     */
    public DynamicResponse viewAudit(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        Project project = getProject(request, true);

        if (!Authority.getInstance().hasPermission(project, 
                UBuildAction.PROJECT_EDIT)) {
            throw new NoSuchDestinationException(
                request.getRequestURI());
        }
        
        request.setAttribute("userList", 
                SecurityConfiguration.getUserFactory().getAllUsers());
        
        request.setAttribute("project", project);
        
        return new ForwardResponse(jspUrl("viewAudit"));
    }
    
    /**
     * Runs the filtered, paged audit query for the project and forwards to viewAudit, which checks
     * permissions again and resets the user list. This handler only joins the existing
     * conversation and does not begin one.
     */
    public DynamicResponse queryAudit(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getConversation(request);
        
        Project project = getProject(request, true);
        
        if (!Authority.getInstance().hasPermission(project, 
                UBuildAction.PROJECT_EDIT)) {
            throw new NoSuchDestinationException(
                request.getRequestURI());
        }
        
        String userId = Form.get(request, "userId");
        Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
        Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
        // The form's page value is shifted by one before it goes to setPagination; a missing value
        // becomes 1, and "page=2" becomes 3.
        int page = Form.getInteger(request, "page", 0) + 1;
        AuditHelper auditHelper = new AuditHelper();
        
        // Prepare query
        Query query = auditHelper.createAuditQuery();
        
        // Restrict the query on the user ID
        if (userId != null) {
            query.addCriteria(CriteriaFactory.equals(query, 
                    "ACTION_USER.USER_ID", userId));
        }

        // Restrict the query on the start time
        if (startDate != null) {
            // The parsed Date only decides whether to filter; the criterion compares against the
            // submitted "yyyy-MM-dd" text.
            String startDateString = Form.get(request, "startTime");
            query.addCriteria(CriteriaFactory.greaterThanOrEquals
                (query, "ACTION_DATE.DATE_VAL", 
                        startDateString));
        }

        // Restrict the query on the end time
        if (endDate != null) {
            String endDateString = Form.get(request, "endTime");
            // lessThan makes the end date exclusive, while the start date above is inclusive.
            query.addCriteria(CriteriaFactory.lessThan
                (query, "ACTION_DATE.DATE_VAL", endDateString));
        }

        // These two criteria limit the results to audit entries for this project, whatever the
        // other filters are.
        query.addCriteria(CriteriaFactory.equals
                (query, "CONFIG_OBJECT.OBJECT_TYPE", 
                        AuditObjectType.Project.name()));
        query.addCriteria(CriteriaFactory.equals
                (query, "CONFIG_OBJECT.OBJECT_ID", project.getId()));

        // We want the newest entries first
        query.orderBy("ACTION_DATE.DATE_VAL",
                OrderDirection.DESC);
        // Time is the secondary sort key, so entries on the same date also come newest first.
        query.orderBy("ACTION_TIME.TIME_VAL", 
                OrderDirection.DESC);

        query.setPagination(AUDITS_PER_PAGE, page);

        // Run the query
        AuditQueryResults queryResults = auditHelper.runQuery(query);

        // Pass the query results back to the JSP page 
        request.setAttribute("queryResults", queryResults);
        
        // Pass the query parameters back to the JSP so that it can display them 
        // on the query again
        request.setAttribute("userId", userId);
        // The raw inputs are echoed back so the page can show the filter that produced the
        // results.
        request.setAttribute("startTime", Form.getString(request, "startTime"));
        request.setAttribute("endTime", Form.getString(request, "endTime"));

        return new ForwardResponse(methodUrl(
            "viewAudit"));
    }
    
    /**
     * Builds a CSV download of the project's audit entries with the same filters as queryAudit but
     * without paging. It also requires PROJECT_EDIT, and joins no conversation.
     */
    public DynamicResponse exportCSV(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Project project = getProject(request, true);
        if (!Authority.getInstance().hasPermission(project, 
            UBuildAction.PROJECT_EDIT)) {
            throw new NoSuchDestinationException(request.getRequestURI());
        }
        
        String userId = Form.get(request, "userId");
        Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
        Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
            
        // The file name records the filters used. For a project "My Proj" it is
        // "My_Proj_export.csv" with no dates, "My_Proj_S_export.csv" with only a start,
        // "My_Proj_E_export.csv" with only an end, and "My_Proj_S-E_export.csv" with both. Here S
        // and E are the dates without dashes.
        String csvFileName = project.getName().replace(" ", "_") + "_";
        
        // Prepare query
        AuditHelper auditHelper = new AuditHelper();
        Query query = auditHelper.createAuditQuery(); 
            
        // Restrict the query on the user ID
        if (userId != null) {
            query.addCriteria(CriteriaFactory.equals(query, 
                "ACTION_USER.USER_ID", userId));
        }
    
        // Restrict the query on the start time
        if (startDate != null) {
            String startDateString = Form.get(request, "startTime");
            query.addCriteria(CriteriaFactory.greaterThanOrEquals
                (query, "ACTION_DATE.DATE_VAL", 
                    startDateString));
            // A dash is used only when an end date follows, so the two dates read as a range;
            // otherwise an underscore ends the part.
            csvFileName += startDateString.replace("-", "") 
                    + (endDate != null ? "-" : "_");
        }
    
        // Restrict the query on the end time
        if (endDate != null) {
            String endDateString = Form.get(request, "endTime");
            query.addCriteria(CriteriaFactory.lessThan
                (query, "ACTION_DATE.DATE_VAL", 
                    endDateString));
            csvFileName += endDateString.replace("-", "") + "_";
        }
            
        query.addCriteria(CriteriaFactory.equals(query, 
            "CONFIG_OBJECT.OBJECT_TYPE", 
                    AuditObjectType.Project.name()));
        query.addCriteria(CriteriaFactory.equals(query, 
            "CONFIG_OBJECT.OBJECT_ID", project.getId()));
            
        // We want the newest entries first
        query.orderBy("ACTION_DATE.DATE_VAL", 
            OrderDirection.DESC);
        query.orderBy("ACTION_TIME.TIME_VAL", 
            OrderDirection.DESC);
            
        // Run the query
        AuditQueryResults queryResults = auditHelper.runQuery(query);
        
        // Export query contents to CSV output file
        StringBuilder builder = new StringBuilder("Date,User,Action,Type,Name,Description");
        // Each row starts with a newline, so the header stays on the first line and there is no
        // trailing newline. Every field goes through CSVUtil.escapeValue before the comma is
        // added.
        for (AuditQueryResult queryResult : queryResults) {
            builder.append("\n" + CSVUtil.escapeValue(queryResult.getDateTime()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getUserName()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getAction()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getObjectType()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getObjectName()) + ",");
            
            String description = queryResult.getDescription();
            // Edit entries also show the value change after trimming. For example, old " a " and
            // new "b" add " - a >>> b". The suffix is skipped only when both trimmed values are
            // empty.
            if (queryResult.getAction().equals("Edit")) {
                String oldValue = StringUtils.trimToEmpty(queryResult.getOldValue());
                String newValue = StringUtils.trimToEmpty(queryResult.getNewValue());
                if (!oldValue.isEmpty() || !newValue.isEmpty()) {
                    description += " - " + oldValue + " >>> " + newValue; 
                }
            }
            builder.append(CSVUtil.escapeValue(description));
        }
        csvFileName += "export";
        // The text is encoded as UTF-8 bytes for the download.
        return new ContentDownloadResponse(csvFileName + ".csv", 
            builder.toString().getBytes("UTF-8"));
    }
}
