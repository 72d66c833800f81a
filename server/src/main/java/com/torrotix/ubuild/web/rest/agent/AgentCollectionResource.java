package com.torrotix.ubuild.web.rest.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agents")
@Summary("Resources for working with agents.")
public class AgentCollectionResource {
    
    private static final Logger log = Logger.getLogger(AgentCollectionResource.class);

    /**
     * GET /agents
     */
    @GET
    @Produces("application/json")
    @Summary("Get information about all agents")
    @Description("Return a JSON representation of all agents.")
    public Response getAgents(
            @Description("If specified, the number of agents per page") 
                @QueryParam("rowsPerPage") String numPerPageStr,
            @Description("If specified, the page of agents to retrieve") 
                @QueryParam("pageNum") String pageNumStr) throws Exception {

        // The two modes return different sets. With neither parameter, every non-ignored agent
        // comes back in factory order, configured or not. With either parameter, only configured
        // agents come back, sorted by name and paged. A missing or empty parameter takes its
        // default. A non-numeric value makes Integer.valueOf throw NumberFormatException.
        JSONArray array = new JSONArray();
        
        List<Agent> agents = null;
        
        // build a pageQueryResult
        if (StringUtils.isEmpty(numPerPageStr) && StringUtils.isEmpty(pageNumStr)) {
            // return all agents
            agents = Arrays.asList(AgentFactory.getInstance()
                .restoreAllNotIgnored());
        }
        else {
            // default to showing 10 agents if numPerPageStr is empty
            int numPerPage = StringUtils.isEmpty(numPerPageStr) ? 10 : 
                Integer.valueOf(numPerPageStr);
                // Ensure that the number of rows is greater than 0
                numPerPage = (numPerPage > 0) ? numPerPage : 1;
           
            // default to page 1
            int pageNum = StringUtils.isEmpty(pageNumStr) ? 1 :
                Integer.valueOf(pageNumStr);
                // Ensure pageNum is greater than 0
                pageNum = (pageNum > 0) ? pageNum : 1;
    
            // Create a page object
            Page page = new Page((pageNum - 1) * numPerPage, numPerPage);
            // The page offset is (pageNum - 1) * numPerPage after both values are raised to at
            // least 1. For example, pageNum 3 with rowsPerPage 10 gives offset 20 and size 10.
            PageQueryResult<Agent> result = null;
            
            try {
                AgentActivityUtil util = (new AgentActivityUtil());
                result = util.getAgentActivity(page);
                
                agents = result.getPageItems();
            }
            catch (PersistenceException e) {
                // The failure is logged and reported to the caller as a 500.
                log.error("Could not restore agent", e);
                WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR,
                    "Could not restore agents");
            }
        }
        
        AgentJSONRenderer renderer = new AgentJSONRenderer();
        
        if (agents != null) {
            for (Agent agent : agents) {
                JSONObject agentJson = renderer.toJSON(agent);
                array.put(agentJson);
            }
        }
        // The total count in PageQueryResult is not sent, only the items of the page.
        return Response.ok().entity(array).build();
    }

    /**
     * GET /agents/{id or name}
     */
    @Path("/{id}")
    @Summary("Get information about the specificed agent")
    @Description("Returns a JSON representation of an agent.")
    public AgentResource getAgent(
            @Required
            @Description("The identifier to use when looking up an agent. This can be the name or ID of the agent")
                @PathParam("id") String agentIdentifier) {
        
        // If nothing matches, agent stays null and is still handed to AgentResource.
        Agent agent = null;
        
        try {
            AgentFactory factory = AgentFactory.getInstance();
            
            // Whenever toId yields an id, only the id lookup runs. Otherwise the endpoint id is
            // tried first, then the name.
            Long agentId = new RestUtils().toId(agentIdentifier);
            
            if (agentId != null) {
                agent = factory.restore(agentId);
            }
            else {
                agent = factory.restoreByEndpointId(agentIdentifier);
                if (agent == null) {
                    agent = factory.restoreForName(agentIdentifier);
                }
            }
        }
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("AgentRestorationError", agentIdentifier);
            // A persistence failure is reported as a 500 with translated text naming the
            // identifier.
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return new AgentResource(agent);
    }
}
