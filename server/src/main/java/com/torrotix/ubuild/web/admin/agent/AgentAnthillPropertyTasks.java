package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;

/**
 * Anthill property tasks for agents.
 */
public class AgentAnthillPropertyTasks extends SystemAdminSecured implements Trailable {

    /**
     * Retrieves the Agent from the request.
     * 
     * @param request the request with the agent_id
     * @return the agent for this request
     * @throws Exception when there is a problem getting the agent from persistence
     */
    private Agent getAgent(HttpServletRequest request) 
    throws Exception {
        // A missing agent_id and an id with no stored agent both raise AttributeMissingException.
        // getTrail relies on this to tell them apart from other failures.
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
        // There are three outcomes: an agent trail when the agent resolves, the general agents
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
     * @see com.torrotix.ubuild.web.admin.SecurityObjectTasks#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest req) 
            throws Exception {
        // This returns null. The class keeps the inherited system-tab permission check, unlike the
        // sibling agent tasks, which require agent-view.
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
}
