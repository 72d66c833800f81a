package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Locked properties tasks
 */
public class AgentLockedPropertyTasks extends SystemAdminSecured implements Trailable {

    /**
     * Retrieves the Agent from the request.
     * 
     * @param request the request with the agent_id
     * @return the agent for this request
     * @throws Exception when there is a problem getting the agent from persistence
     */
    private Agent getAgent(HttpServletRequest request) 
    throws Exception {
        // A missing agent_id and an unknown id both raise AttributeMissingException, which
        // getTrail handles apart from other exceptions.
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
        // Three outcomes are possible: an agent trail when the agent resolves, the general agents
        // trail when it is missing, and null for any other exception.
        BreadCrumbTrail trail = null;
        try {
            Agent agent = getAgent(req);
            trail = BreadCrumbTrail.createOpenAgentsCrumbTrail(agent);
        }
        // no existing agent
        catch (AttributeMissingException e) {
            // This is reached when agent_id is absent or names no stored agent.
            trail = BreadCrumbTrail.createAdminAgentsCrumbTrail();
        }
        catch (Exception e) {/* trail stays null */}
        return trail;
    }
    
    /**
     * View the property values that will overwrite the ones set on the agent during runtime.
     * 
     * @param req request
     * @param res response
     * @return forward to the viewLockedProperties jsp 
     * @throws Exception if something goes wrong when getting the agent
     */
    public DynamicResponse viewLockedProperties(HttpServletRequest req,
            HttpServletResponse res) 
    throws Exception {
        // This view is read-only, so no write permission is checked. The page receives the agent's
        // locked-property view and the agent itself.
        Agent agent = getAgent(req);
        return new ForwardResponse(jspUrl("viewLockedProperties"))
                    .addAttr("properties", PropertyViewMap.newLockedPropertyView(agent))
                    .addAttr("agent", agent);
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
        // This replaces the inherited system-tab check with agent-view. Users holding agent-view
        // can open locked properties without system-tab access.
        SystemFunction.assertPermission(UBuildAction.AGENT_VIEW); 
    }
}
