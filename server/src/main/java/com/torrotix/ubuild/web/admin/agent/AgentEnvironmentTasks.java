package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Environment variable tasks for agents.
 */
public class AgentEnvironmentTasks extends SystemAdminSecured implements Trailable {

    /**
     * Retrieves the Agent from the request.
     * 
     * @param request the request with the agent_id
     * @return the agent for this request
     * @throws Exception when there is a problem getting the agent from persistence
     */
    private Agent getAgent(HttpServletRequest request) 
    throws Exception {
        // A missing agent_id and an unknown id both raise AttributeMissingException. getTrail
        // catches it separately from other exceptions.
        Agent result = null;
        Long id = Form.getId(request, "agent_id");
        if (id != null) {
            result = AgentFactory.getInstance().restore(id);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("AgentIsMissing"));
        }
        return result;
    }
    
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest req) {
        // Three outcomes are possible: an agent trail, the general agents trail when the agent is
        // missing, and null on any other exception.
        BreadCrumbTrail trail = null;
        try {
            Agent agent = getAgent(req);
            trail = BreadCrumbTrail.createOpenAgentsCrumbTrail(agent);
        }
        // no existing agent
        catch (AttributeMissingException e) {
            trail = BreadCrumbTrail.createAdminAgentsCrumbTrail();
        }
        catch (Exception e) {/* trail stays null */}
        return trail;
    }
    
    /**
     * View the environment variables for the specified agent.
     * @param req -- servlet request
     * @param res -- servlet response
     * @return DynamicResponse for view environment variables page
     * @throws Exception
     */
    public DynamicResponse viewEnvironmentVariables(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        // Viewing needs only the class-level agent-view permission. The hasWritePermission flag
        // lets the page decide whether to offer edit controls.
        Agent agent = getAgent(req);
        return new ForwardResponse(jspUrl("viewEnvironmentVariables"))
                    .addAttr("variables", PropertyViewMap.newEnvironmentView(agent))
                    .addAttr("hasWritePermission", AgentTasks.hasWritePermission(agent))
                    .addAttr("agent", agent);
    }
    
    /**
     * Add environment variable action.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse for the environment variables page in edit mode
     * @throws Exception
     */
    public DynamicResponse addEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        Agent agent = getAgent(req);
        // Adding requires write permission on this agent, checked before the edit view is built.
        AgentTasks.checkWritePermission(agent);
        
        // This forwards to the view task rather than its page, with mode "edit" and no variable
        // name, so the form opens empty.
        return new ForwardResponse(methodUrl("viewEnvironmentVariables"))
                    .addAttr("variables", PropertyViewMap.newEnvironmentView(agent))
                    .addAttr("hasWritePermission", AgentTasks.hasWritePermission(agent))
                    .addAttr("mode", "edit")
                    .addAttr("agent", agent);
    }
    
    /**
     * Add secure environment variable action.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse for the environment variables page in secure edit mode
     * @throws Exception
     */
    public DynamicResponse addSecureEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        Agent agent = getAgent(req);
        AgentTasks.checkWritePermission(agent);
        
        // This is the same as addEnvironmentVariable, plus variableSecure "true", so the form
        // opens in secure mode.
        return new ForwardResponse(methodUrl("viewEnvironmentVariables"))
                    .addAttr("variables", PropertyViewMap.newEnvironmentView(agent))
                    .addAttr("hasWritePermission", AgentTasks.hasWritePermission(agent))
                    .addAttr("mode", "edit")
                    .addAttr("variableSecure", "true")
                    .addAttr("agent", agent);
    }
    
    /**
     * Edit environment variable action.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse for the edit page, or a redirect if the variable does not exist
     * @throws Exception
     */
    public DynamicResponse editEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        DynamicResponse result = null;
        Agent agent = getAgent(req);
        AgentTasks.checkWritePermission(agent);
        
        // Verify existence of variable name
        String variableName = Form.get(req, "variable");
        // Environment variables are stored as agent properties under an "env/" prefix. For
        // example, variable PATH is looked up as "env/PATH".
        String lookupName = (variableName != null ? "env/" + variableName : null);
        // A missing name, or a name with no stored value, gets a redirect back to the view page
        // instead of the edit form.
        if (variableName != null && agent.hasPropertyValue(lookupName)) {
            result = new ForwardResponse(methodUrl("viewEnvironmentVariables"))
                    .addAttr("variables", PropertyViewMap.newEnvironmentView(agent))
                    .addAttr("hasWritePermission", AgentTasks.hasWritePermission(agent))
                    .addAttr("mode", "edit")
                    .addAttr("variableName", variableName)
                    .addAttr("variableValue", agent.getPropertyValue(lookupName).getValue())
                    .addAttr("variableSecure", agent.getPropertyValue(lookupName).isSecure())
                    .addAttr("agent", agent);
        }
        else {
            result = new RedirectResponse(methodUrl("viewEnvironmentVariables"))
                .addParam("agent_id", agent.getId());
        }
        return result;
    }
    
    /**
     * Save environment variable changes.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse redirecting to the view page, or back to the edit page on errors
     * @throws Exception
     */
    public DynamicResponse saveEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        DynamicResponse result = null;
        Agent agent = getAgent(req);
        AgentTasks.checkWritePermission(agent);
        FormErrors errors = new FormErrors();
        AgentPropertyValue value = null;
        // The secure flag comes from the submitted form, not from any stored value.
        boolean isSecure = Form.getBoolean(req, "variableSecure");
        
        // Verify existence of variable name
        String variableName = Form.get(req, "variable");
        String lookupName = (variableName != null ? "env/" + variableName : null);
        // A missing name is a field error. For an existing variable the stored value is kept so
        // the secure branch can pass it on.
        if (variableName == null) {
            errors.addFieldError("variable", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (agent.hasPropertyValue(lookupName)) {
            value = agent.getPropertyValue(lookupName);
        }
        
        // Verify value
        String newValue = Form.get(req, "variableValue");
        // A missing value is recorded as an error, but the secure branch below still runs and
        // replaces newValue.
        if (newValue == null) {
            errors.addFieldError("variableValue", TranslateMessage.translate("EnvironmentVariableValueRequiredError"));
        }
        if (isSecure) {
            if (value == null) {
                // A new variable passes null as the previous value. An existing one passes its
                // stored value.
                newValue = Form.getPasswordAndConfirm(req, errors, "variableValue", "variableValueConfirm", null);
            }
            else {
                newValue = Form.getPasswordAndConfirm(req, errors, "variableValue", "variableValueConfirm", value.getValue());
            }
        }
        
        // The property is written only when no errors were recorded. The redirect carries agent_id
        // so the view reloads for the same agent.
        if (errors.isEmpty()) {
            agent.setPropertyValue(lookupName, newValue, isSecure);
            AgentManager.getInstance();
            result = new RedirectResponse(methodUrl("viewEnvironmentVariables"))
                .addParam("agent_id", agent.getId());
        }
        else { // has errors
            // add values back into the request
            req.setAttribute("errors", errors);
            // On errors, an existing variable shows its stored value and secure flag rather than
            // the submitted ones. A new variable keeps only the submitted secure flag.
            if (variableName != null && agent.hasPropertyValue(lookupName)) {
                req.setAttribute("variableName", variableName);
                req.setAttribute("variableValue", agent.getPropertyValue(lookupName).getValue());
                req.setAttribute("variableSecure", agent.getPropertyValue(lookupName).isSecure() );
            }
            else {
                req.setAttribute("variableSecure", isSecure);
            }
            // showConfirm is set only for a secure value whose "variableValue" field has an error.
            if (isSecure && errors.hasFieldError("variableValue")) {
                req.setAttribute("showConfirm", Boolean.TRUE);
            }
            
            // Forwarding rather than redirecting keeps the request attributes set above for the
            // edit form.
            result = new ForwardResponse(methodUrl("viewEnvironmentVariables"))
                    .addAttr("variables", PropertyViewMap.newEnvironmentView(agent))
                    .addAttr("hasWritePermission", AgentTasks.hasWritePermission(agent))
                    .addAttr("mode", "edit")
                    .addAttr("agent", agent);
        }
        return result;
    }
    
    /**
     * Cancel edit environment variable action.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse redirecting to the view page
     * @throws Exception
     */
    public DynamicResponse cancelEditEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        // Cancel reads the agent only to build the redirect. It checks no write permission and
        // changes nothing.
        Agent agent = getAgent(req);
        return new RedirectResponse(methodUrl("viewEnvironmentVariables"))
                .addParam("agent_id", agent.getId());
    }
    
    /**
     * Delete environment variable action.
     * @param req -- req
     * @param res -- res
     * @return DynamicResponse redirecting to the view page
     * @throws Exception
     */
    public DynamicResponse deleteEnvironmentVariable(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        Agent agent = getAgent(req);
        AgentTasks.checkWritePermission(agent);
        
        // A missing name deletes nothing and still redirects to the view.
        String variableName = Form.get(req, "variable");
        if (variableName != null) {
            // The same "env/" prefix used on lookup and save is applied here.
            agent.removePropertyValue("env/" + variableName);
            AgentManager.getInstance();
        }
        return new RedirectResponse(methodUrl("viewEnvironmentVariables"))
                .addParam("agent_id", agent.getId());
    }

    /**
     * @see com.torrotix.ubuild.web.admin.SecurityObjectTasks#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest req) 
            throws Exception {
        // No secured object is tied to these tasks, so viewSecurity exposes a null "persistent"
        // attribute.
        return null;
    }
    
    /**
     * Get the URL for the page to redirect to when the conversation state 
     * was lost (conversation timeout or unavailable due to clustering).
     * 
     * @return The URL of the resource to return to           
     */
    @Override
    public String getConversationNotFoundUrl() {
        // The conversation lost url is the one of the agent tasks.
        return new AgentTasks().getConversationNotFoundUrl();
    }
    
    /**
     * @see com.torrotix.ubuild.web.util.SecureTask#assertPermission()
     */
    @Override
    public void assertPermission() {
        // These tasks require only agent-view at class level. Actions that change variables add a
        // per-agent write check.
        SystemFunction.assertPermission(UBuildAction.AGENT_VIEW);
    }
}
