package com.torrotix.ubuild.web.codestation2;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.commons.xml.XMLUtils;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.admin.SecurityObjectTasks;
import com.torrotix.ubuild.web.codestation2.buildlife.CodestationBuildLifeTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.TreeUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Web task handler for Codestation projects and their properties. State between requests lives in
 * the current Conversation: the project under "codestationProject" and the selected property under
 * CS_PROJECT_PROP. Handlers resolve both through getCodestationProject and getPropertySpec.
 */
public class CodestationTasks extends SecurityObjectTasks
                            implements Trailable, ConversationLifecycleSupport {

    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";

    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";

    public static final String CS_PROJECT_PROP_SEQ = "csProjectPropSeq";
    public static final String CS_PROJECT_PROP = "csProjectProp";

    protected static final Logger log = Logger.getLogger(CodestationTasks.class);

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Any exception while resolving the project is logged and swallowed. This includes a
        // failed view-permission check. The page then still gets the base trail, just without a
        // project crumb.
        BreadCrumbTrail trail = BreadCrumbTrail.createCodestationCrumbTrail();
        try {
            CodestationProject csProject = getCodestationProject(request, false);
            if (csProject != null) {
                // An existing project is linked by id and without a conversation cid, so the crumb
                // keeps working after the conversation ends.
                trail.add(new BreadCrumb(csProject.getName(),
                        methodUrl("viewCodestationProject", false)
                        + "?" + "codestationProjectId" + "=" + csProject.getId()));
            }
            else {
                // new project, need conversation...
                trail.add(new BreadCrumb(
                        TranslateMessage.translate("NewCodeStationProject"),
                        methodUrl("viewCodestationProject", true)));
            }
        }
        catch ( Exception e ) {
            log.error("Unable to generate breadcrumb path: " + e.toString());
        }
        return trail;
    }

    /**
     * View a list of code station projects
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Going back to the list commits and closes any open conversation, so no pending edit
        // survives.
        getOrBeginConversation(request).commitAndClose();
        CodestationCompatibleProject[] projects = CodestationProjectFactory
                .getInstance().restoreAllCodestation();
        request.setAttribute("codestationProjectList", projects);
        return new ForwardResponse(jspUrl("viewTree"));
    }

    /**
     * Get a new Code Station Project with an unsaved Conversation
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse newCodestationProject(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // do not store the project until the user hits save
        ConversationRegistry.begin(request);
        // The conversation has just begun and holds no "codestationProject". The edit page
        // therefore sees null and treats this as a create.
        setCommonAttributes(request);
        return new ForwardResponse(instanceMethodUrl("editCodestationProject"));
    }


    /**
     * Get a Code Station Project for editing
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse editCodestationProject(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        getOrBeginConversation(request);
        setCommonAttributes(request);
        request.setAttribute("mode", "edit");
        CodestationProject proj = getCodestationProject(request, false);
        // Teams and roles are offered only when creating. saveCodestationProject reads them only
        // when the project is null.
        if ( proj == null || proj.isNew() ) {
            // this is new, setup the team space list
            List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();

            // get all resource roles that can apply
            SecurityResourceType resType = null;
            List<SecurityResourceRole> resourceRoleList = null;
            resType = UBuildResourceType.TYPE_CODESTATION.getResourceType();
            resourceRoleList =
                    SecurityConfiguration.getResourceRoleFactory()
                    .getAllResourceRolesForResourceType(resType);

            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);
        }

        return new ForwardResponse(instanceMethodUrl("viewCodestationProject"));
    }


    /**
     * Show a Code Station Project
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse viewCodestationProject(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conv = getOrBeginConversation(request);
        setCommonAttributes(request);

        // Called for its side effects: it loads the project into the conversation and checks view
        // permission.
        getCodestationProject(request, false);

        // Outside edit mode the conversation is closed. In edit mode it stays open for the later
        // save or cancel.
        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewCodestationProject"));
    }


    /**
     * Cancel a pending editCodestationProject operation
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse cancelCodestationProject(HttpServletRequest request,
                                            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        setCommonAttributes(request);
        CodestationProject codestationProject = getCodestationProject(request, false);

        DynamicResponse result;
        // Pending conversation changes are discarded before redirecting.
        conversation.cancel();
        // A null project means a create was abandoned, so go to the list without a cid. Otherwise
        // reload the project view by id.
        if (codestationProject == null) {
            conversation.removeAttribute("codestationProject");
            result = new RedirectResponse(
                    instanceMethodUrl("viewList", false));
        }
        else {
            result = new RedirectResponse(
                    instanceMethodUrl("viewCodestationProject")).
                addParam("codestationProjectId", codestationProject.getId());
        }
        return result;
    }


    /**
     * Save a Code Station Project
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse saveCodestationProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        setCommonAttributes(request);
        CodestationProject codestationProject = getCodestationProject(request, false);

        FormErrors errors = new FormErrors();

        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        String resourceRoleId = Form.get(request, "resourceRoleId");

        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;

        // lets make sure the data is all good before we do anything
        // name
        if ( name == null ) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if ( name.length() > 255 ) {
            // Translation arguments are joined with '|'. For example, a 300-character name reports
            // "255|45".
            errors.addFieldError("name", TranslateMessage.translate
                    ("NameTooLongError", "255|" + (name.length() - 255)));
        }
        else {
            // lets make sure no other project with this name
            CodestationProject conflict =
                    CodestationProjectFactory.getInstance().restoreForName(name);
            // Comparing with equals lets an existing project keep its own name. On create the
            // project is null, so any match conflicts.
            if ( conflict != null && !conflict.equals(codestationProject) ) {
                errors.addFieldError("name",
                        TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }

        // description
        if (description != null && description.length() > 999) {
            errors.addFieldError("description",
                    TranslateMessage.translate("DescriptionFieldMaxLengthPlusOver",
                    "999|" + (description.length() - 999)));
        }

        // Team and role input is read only when creating. An existing project's security is not
        // changed here.
        if (codestationProject == null) {

            // security may be set on this
            teams = TeamInputHelper.getTeams(request, errors);

            // The role is optional, but an id that matches no role is a field error.
            if (resourceRoleId != null) {

                role = SecurityConfiguration.getResourceRoleFactory()
                        .getResourceRoleById(resourceRoleId);

                if ( role == null ) {

                    errors.addFieldError("resourceRoleId",
                            TranslateMessage.translate("ResourceRoleNotFoundError"));
                }
            }
        }

        DynamicResponse result;
        if ( errors.isEmpty() ) {
            // The project is constructed only after validation passes, so a failed create leaves
            // no new project behind.
            if ( codestationProject == null ) {
                codestationProject = new CodestationProject(name);
                conversation.setAttribute("codestationProject", codestationProject);

                // set security if stuff is there
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                SecurityResource resource = codestationProject.getSecurityResource();

                // The system team is skipped. The comparison is by reference, not equals.
                for (TeamSpace team : teams) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
            }

            // Now the properties
            codestationProject.setName(name);
            codestationProject.setDescription(description);
            codestationProject.store();

            // Commit happens after store. The redirect carries the id so the view can reload the
            // project.
            conversation.commit();

            result = new RedirectResponse(instanceMethodUrl("viewCodestationProject")).
                addParam("codestationProjectId", codestationProject.getId());
        }
        else {
            // The project, null on a failed create, goes back into the conversation so the edit
            // page keeps its create or update mode.
            request.setAttribute("errors", errors);

            conversation.setAttribute("codestationProject", codestationProject);
            result = new ForwardResponse(instanceMethodUrl("editCodestationProject"));
        }

        return result;
    }


    /**
     * Delete a Code Station Project
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse deleteCodestationProject(HttpServletRequest request,
                                            HttpServletResponse response)
        throws Exception {
        DynamicResponse dr = null;
        // Delete always begins its own conversation. required=true makes a missing project throw
        // before delete.
        Conversation conversation = ConversationRegistry.begin(request);
        setCommonAttributes(request);
        try {
            getCodestationProject(request, true).delete();

            conversation.commitAndClose();
            dr = new RedirectResponse(instanceMethodUrl("viewList"));

        }
        catch ( UnableToDeleteException e ) {
            // A refused delete is rolled back and its message is shown on the list page.
            conversation.cancel();
            FormErrors errors = new FormErrors();
            errors.addFieldError("error", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(instanceMethodUrl("viewList"));
        }

        return dr;
    }


    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.admin.SecurityObjectTasks#cancelSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public DynamicResponse cancelSecurity(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        // The project is resolved before the conversation closes. The redirect uses methodUrl and
        // identifies the project by id.
        CodestationProject project = getCodestationProject(request, true);
        conversation.close();
        return new RedirectResponse(methodUrl("viewCodestationProject")).addParam("codestationProjectId",
                project.getId());
    }

    // Property Methods

    /**
     * View the list of properties of a code station project
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception if something goes wrong
     */
    public DynamicResponse viewPropertyList(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        setCommonAttributes(request);
        getCodestationProject(request, true);
        // The selected property is cleared so the next new or edit starts without a stale one.
        conversation.removeAttribute(CS_PROJECT_PROP);
        return new ForwardResponse(jspUrl("viewPropertyList"));
    }

    /**
     * Get and begin an edit conversation on a new property
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse newProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        setCommonAttributes(request);
        getCodestationProject(request, true);
        // A fresh, unsaved Property becomes the selection. getPropertySpec falls back to it when
        // no sequence parameter is sent.
        conversation.setAttribute(CS_PROJECT_PROP, new Property());
        return new ForwardResponse(instanceMethodUrl("editProperty"));
    }

    /**
     * Puts a property into edit mode
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse editProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Only sets the mode. viewProperty resolves the property and fails if there is none.
        setCommonAttributes(request);
        request.setAttribute("mode", "edit");
        return new ForwardResponse(instanceMethodUrl("viewProperty"));
    }


    /**
     * Displays a property
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse viewProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        setCommonAttributes(request);
        // Called for its side effect of resolving the property into the conversation. It throws if
        // none can be found.
        getPropertySpec(request);
        return new ForwardResponse(jspUrl("viewPropertyList"));
    }


    /**
     * Saves a property
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse saveProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        setCommonAttributes(request);
        CodestationProject project = getCodestationProject(request, true);

        // The property comes from the sequence parameter, or failing that from the conversation.
        Property property = getPropertySpec(request);

        FormErrors errors = new FormErrors();
        DynamicResponse result;

        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            CodestationProject codestationProject = getCodestationProject(request, false);
            Property[] projectPropNames = codestationProject.getPropertyArray();
            boolean nameExists = false;
            // A name clash counts only against another property. Keeping the edited property's
            // current name is allowed.
            for (Property prop : projectPropNames) {
                if (name.equals(prop.getName()) &&
                        !name.equals(property.getName())) {
                    errors.addFieldError("name", TranslateMessage.translate(
                            "PropertyWithNameAlreadyError"));
                    nameExists = true;
                }
            }

            if (!nameExists) {
                // we have to lookup the property by name to see if this name already exists
                Property previousProp = project.getProperty(name);
                if (previousProp != null && !property.equals(previousProp)) {
                    // another property already has this name, so drop it
                    project.removeProperty(previousProp);
                }
                else {
                    property.setName(name);
                }
            }
        }

        String description = Form.get(request, "description");
        // The description is taken as given; null is allowed.
        property.setDescription(description);

        String value = Form.get(request, "value");
        if (value == null) {
            errors.addFieldError("value", TranslateMessage.translate(
                    "PropertyValueRequiredError"));
        }
        else {
            // Name and value are written to the property before the error check. On failure the
            // conversation's property therefore already carries the new input, and the edit form
            // shows it.
            property.setValue(value);
        }

        // The project is changed, stored and committed only when no errors were found.
        if (errors.isEmpty()) {
            project.addProperty(property);
            project.store();

            conversation.commit();
            result = new RedirectResponse(instanceMethodUrl("viewPropertyList"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(instanceMethodUrl("editProperty"));
        }
        return result;
    }


    /**
     * Cancels editing changes related to a property or property specification
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse cancelProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        DynamicResponse result = null;
        setCommonAttributes(request);
        Property property = getPropertySpec(request);

        if (property.getOwner() != null) {
            result = new RedirectResponse(instanceMethodUrl("viewPropertyList"));
        }
        else {
            result = new RedirectResponse(instanceMethodUrl("viewPropertyList"));
        }

        return result;
    }


    /**
     * Remove a property and any assignments to it.
     *
     * @param request the http request
     * @param response the http response
     * @return the dynamic web response
     * @throws Exception
     */
    public DynamicResponse removeProperty(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        setCommonAttributes(request);
        CodestationProject project = getCodestationProject(request, true);
        Property property = getPropertySpec(request);

        // Remove, store and commit happen in that order so the removal is persisted before the
        // conversation commits.
        project.removeProperty(property);
        project.store();

        conversation.commit();
        return new RedirectResponse(instanceMethodUrl("viewPropertyList"));
    }

    /**
     * Returns an XML list of the project's build lives. Failures, including a missing project, are
     * reported as result false with an escaped error message, not thrown. The conversation is
     * always closed in finally.
     */
    public DynamicResponse getProjectBuildLivesAjax(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String xmlResponse = null;

        Conversation conversation = getOrBeginConversation(request);
        try {
            CodestationProject project = getCodestationProject(request, true);
            TreeUtil.open(request, project);

            CodestationBuildLife[] buildLives =
                CodestationBuildLifeFactory.getInstance().restoreAllForProject(project);
            StringBuffer sb = new StringBuffer();
            sb.append("<response><result>true</result><buildlives>");
            // Every text field is XML-escaped. A build life with no latest status gives an empty
            // status name and colour.
            for (CodestationBuildLife buildLife : buildLives) {
                sb.append("<buildlife>")
                    .append("<id>").append(buildLife.getId()).append("</id>")
                    .append("<stamp>").append(XMLUtils.escapeString(buildLife.getStamp()))
                        .append("</stamp>")
                    .append("<start-date>")
                        .append(XMLUtils.escapeString(formatDate(buildLife.getStartDate())))
                        .append("</start-date>")
                    .append("<status-name>")
                        .append(XMLUtils.escapeString(buildLife.getLatestStatus() == null ? "" :
                                                    buildLife.getLatestStatusName()))
                        .append("</status-name>")
                    .append("<status-color>")
                        .append(XMLUtils.escapeStringAndNull(buildLife.getLatestStatus() == null ? "" :
                            buildLife.getLatestStatus().getStatus().getColor()))
                        .append("</status-color>")
                    .append("</buildlife>");
            }
            sb.append("</buildlives></response>");
            xmlResponse = sb.toString();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            xmlResponse = "<response><result>false</result><error>"
                +  XMLUtils.escapeStringAndNull(e.getMessage())
                + "</error></response>";
        }
        finally {
            conversation.close();
        }

        // no-cache makes the browser refetch the list on each request.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("text/xml", xmlResponse);
    }

    protected String formatDate(Date date) {
        DateFormat formatter = DateHelper.getInstance().getShortDateTimeFormat();
        // A null date formats as "".
        return date == null ? "" : formatter.format(date);
    }

    /**
     * Every page of these tasks gets these attributes. The two class names let the JSPs build
     * links back to the task handlers.
     */
    protected void setCommonAttributes(HttpServletRequest request) {
        request.setAttribute("taskClass", this.getClass().getName());
        request.setAttribute("buildLifeTaskClass", CodestationBuildLifeTasks.class.getName());
        request.setAttribute("selectedTab", "dashboard");
    }

    @Override
    protected String jspUrl(String jsp) {
        // jspUrl("viewTree") yields the CodestationTasks JSP path plus "/viewTree.jsp". It is
        // fixed to this class, unlike instanceMethodUrl.
        return ControllerServlet.classJspUrl(CodestationTasks.class) + "/" + jsp + ".jsp";
    }

    protected String instanceMethodUrl(String method) {
        return instanceMethodUrl(method, true);
    }

    /**
     * Built from getClass(), so a subclass routes to its own methods.
     */
    protected String instanceMethodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classUrl(getClass()) + "/" + method;
        Conversation conversation = Conversation.get();
        // The cid is added only if it was asked for and a current conversation exists that is not
        // marked for close. The result looks like ".../viewList?cid=<cid>".
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result = result + "?cid=" + conversation.getCid();
        }
        return result;
    }

    /**
     * Returns a CodestationProject based on the codestationProjectId param
     *
     * @param request the http request
     * @param required if true, an AttributeMissingException is thrown if the project can't be found
     * @return a CodestationProject
     * @throws AttributeMissingException if the project has not been assigned and required=true
     * @throws DynamicResponseException a forward response to an error page, if the project cannot
     *             be found and execution cannot continue
     */
    public CodestationProject getCodestationProject(HttpServletRequest request, boolean required) 
        throws AttributeMissingException, DynamicResponseException  {
        // The request's codestationProjectId wins over the project cached in the conversation.
        // When they differ, the project is restored and replaces the cached one. With no id, the
        // cached project is used.
        CodestationProject result = null;
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "codestationProjectId");
        result = (CodestationProject) conversation.getAttribute("codestationProject");
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = CodestationProjectFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // Persistence failures are rethrown unchecked with a translated message.
                throw new PersistenceRuntimeException(TranslateMessage.translate(
                        "CodeStationProjectRestorationException"), e);
            }

            conversation.setAttribute("codestationProject", result);
        }

        if (result == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate(
                    "CodeStationProjectRequiredException"));
        }

        if (result != null) {
            // View permission is checked on every non-null result, cached or freshly restored.
            Authority.getInstance().assertPermission(result, UBuildAction.CODESTATION_VIEW);
        }

        return result;
    }


    protected Property getPropertySpec(HttpServletRequest request) throws Exception {
        Property result = null;

        Conversation conversation = getConversation(request);
        CodestationProject project = getCodestationProject(request, true);

        // The index from the request wins over the property cached in the conversation. An index
        // at or past the end of the array is ignored, and the cached property is used instead.
        Integer propSeq = Form.getIndex(request, CS_PROJECT_PROP_SEQ);

        result = (Property) conversation.getAttribute(CS_PROJECT_PROP);

        if (propSeq != null) {
            // look the property up by its index in the project
            Property[] propertyArray = project.getPropertyArray();
            if (propSeq < propertyArray.length) {
                result = propertyArray[propSeq];
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("PropertyIsMissing"));
        }

        // The resolved property is stored back so later requests without an index get the same
        // one.
        conversation.setAttribute(CS_PROJECT_PROP, result);

        return result;
    }

    /**
     * No class-wide check. Each project is checked for CODESTATION_VIEW in getCodestationProject.
     */
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
    }

    @Override
    public DynamicResponse viewSecurity(HttpServletRequest request, HttpServletResponse response) throws Exception {
        setCommonAttributes(request);
        return super.viewSecurity(request, response);
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        // required=false, so with no project resolved this returns null instead of throwing.
        return getCodestationProject(request, false);
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Where to send the user when the request's conversation cannot be found.
        return methodUrl("viewList");
    }
}
