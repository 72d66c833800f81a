/*
 * Shows an agent's system properties in the admin pages as a read-only list. getAgent restores the
 * agent from the "agent_id" parameter and throws AttributeMissingException when the id is absent
 * or nothing is restored; getTrail turns that case into the admin agents trail.
 * viewSystemProperties forwards to its JSP with PropertyViewMap.newSystemPropertyView, which lists
 * names without their "sys/" prefix. No method here changes the agent, and access requires
 * AGENT_VIEW.
 */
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

public class AgentSystemPropertyTasks extends SystemAdminSecured implements Trailable {
    
    /**
     * A null id and a null restore raise the same exception.
     */
    private Agent getAgent(HttpServletRequest request) throws Exception {
        Agent result = null;
        Long id = Form.getId(request,"agent_id");
        
        if (id != null) {
            result = AgentFactory.getInstance().restore(id);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("AgentIsMissing"));
        }
        
        return result;
    }
    
    /**
     * Any exception other than a missing agent is swallowed and yields a null trail.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        try {
            Agent agent = getAgent(request);
            trail = BreadCrumbTrail.createOpenAgentsCrumbTrail(agent);
        }
        catch (AttributeMissingException noAgent) {
            trail = BreadCrumbTrail.createAdminAgentsCrumbTrail();
        }
        catch (Exception swallow) {
            // ignore
        }
        return trail;
    }

    /**
     * There is no write permission check or edit mode, since the page only displays values.
     */
    public DynamicResponse viewSystemProperties(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        return new ForwardResponse(jspUrl("viewSystemProperties"))
            .addAttr("properties", PropertyViewMap.newSystemPropertyView(agent))
            .addAttr("agent", agent);
    }
    
    /** 
     * @return null
     */
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }
    
    /**
     * Shares the not-found URL of AgentTasks.
     */
    public String getConversationNotFoundUrl() {
        return new AgentTasks().getConversationNotFoundUrl();
    }

    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.AGENT_VIEW);
    }
}
