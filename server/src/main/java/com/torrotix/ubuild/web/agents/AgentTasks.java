/*
 * Answers a request for the agents configured on an environment with a hand-built JSON document.
 * The environment comes from the request. The agent manager gives its configured endpoints. Each
 * endpoint that restores to an agent is paired with its current status as a UIAgent. The list is
 * then written out as {"response":{"results":[...]}}.
 */
package com.torrotix.ubuild.web.agents;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.web.DomainObjectLookupHelper;
import com.torrotix.ubuild.web.admin.agent.UIAgent;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Tasks that can operate on adhoc Agents.
 *
 */
public class AgentTasks {
    protected final static Logger log = Logger.getLogger(AgentTasks.class.getName());
    
    /**
     * Joins the servlet URL for this class with a method name, e.g. classUrl(AgentTasks.class) +
     * "/getEnvironmentConfiguredAgentList".
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(AgentTasks.class) + "/" + method;
    }
    
    /**
     * Resolves the environment named by the request; it is created per instance and shared by
     * calls on it.
     */
    DomainObjectLookupHelper lookupHelper = new DomainObjectLookupHelper();
    
    /**
     * Returns the adhoc agents configured for the enviornment
     * @param request - HttpServletRequest
     * @param response - HttpServletResponse
     * @return DynamicResponse - a json response string describing the agents.
     * @throws Exception
     */
    public DynamicResponse getEnvironmentConfiguredAgentList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AgentFactory factory = AgentFactory.getInstance();
        AgentManager manager = AgentManager.getInstance();
        
        // The environment is held as an AgentPool, and the manager answers which endpoints are
        // configured on it.
        AgentPool env = lookupHelper.getEnvironment(request);
        String[] endpoints = manager.getConfiguredEndpointArray(env);
        
        List<UIAgent> uiAgentList = new ArrayList<UIAgent>();
        for (String endpoint : endpoints) {
            Agent agent = factory.restoreByEndpointId(endpoint);
            // Endpoints that no longer restore to an agent are skipped rather than reported.
            if (agent != null) {
                AgentStatus status = manager.getAgentStatus(endpoint);
                UIAgent uiAgent = new UIAgent(agent, status); 
                uiAgentList.add(uiAgent);
            }
        }
        
        /* Printing the output in JSON list format */
        StringBuilder result = new StringBuilder("{");
        result.append("\"response\":{\"results\":[");
        
        // Puts a comma before every element but the first; an empty list gives
        // {"response":{"results":[]}}.
        boolean firstAgent = true;
        Iterator<UIAgent> i = uiAgentList.iterator();
        while (i.hasNext()) {
            UIAgent uiAgent = i.next();
            if (!firstAgent) {
                result.append(",");
            }
            result.append(uiAgent.toJSON());
            firstAgent = false;
        }
        result.append("]}}");

        // Agent statuses change at runtime, so the response is marked not to be cached.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", result.toString());
    }
}
