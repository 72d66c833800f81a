/*
 * Serves the JAX-RS subresource for the single agent that AgentCollectionResource.getAgent
 * resolves by id, endpoint id or name. Reads go through AgentJSONRenderer: the summary by default,
 * or with extended=true the version that adds pools and properties. The property endpoints differ
 * only in which name list of the agent they pass to propertiesToJSON. PUT applies an update
 * through the renderer and answers with the extended JSON of the agent as it is afterwards. DELETE
 * deletes the agent and commits the current unit of work. AGENT_JSON_TEMPLATE describes the PUT
 * body.
 */
package com.torrotix.ubuild.web.rest.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AgentResource {
    
    /**
     * Set only by the constructor; every handler acts on this one agent.
     */
    Agent agent;
    
    public static final JSONObject AGENT_JSON_TEMPLATE;
    static {
        try {
            JSONObject agentPoolJson = new JSONObject()
                .put("name", "The name of the agent pool")
                .put("dynamic", "Whether or not the agent pool is dynamic agent pool");
            JSONArray agentPoolsJSONArray = new JSONArray();
            agentPoolsJSONArray.put(agentPoolJson);
            
            JSONObject propJson = new JSONObject()
                .put("name", "Property name")
                .put("value", "Property value");
            JSONArray propsJSONArray = new JSONArray();
            propsJSONArray.put(propJson);
            
            AGENT_JSON_TEMPLATE = new JSONObject()
                .put("name", "The name of the agent")
                .put("description", "The agent description")
                .put("throughput", "The throughput metric setting is used to determine how likely an agent is to be used for another job." +
                	"A weight is applied to the agent using a formula based on the throughput and the number of active jobs for the agent." +
                	"A higher weight means that the agent is more likely to be chosen for an additional job." +
                	"The formula is as follows: Weight = Throughput / (Number of Active Jobs + 1)")
                .put("maxJobs", "The Maximum number of jobs that can run on this Agent at any single time.")
                .put("ignored", "Whether or not the server is ignoring the agent.")
                .put("agentPools", agentPoolsJSONArray)
                .put("properties", propsJSONArray);
        }
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped in RuntimeException to let the static
            // initializer throw it; class loading then fails.
            throw new RuntimeException(e);
        }
    }
    
    public AgentResource(Agent agent) {
        this.agent = agent;
    }
    
    @GET
    @Produces("application/json")
    @Summary("Get information about an agent")
    @Description("Return a JSON representation of an agent.")
    public Response getAgent(@Description("If set to true, retrieve information about the agent's properties.") @QueryParam("extended") boolean extended) throws Exception {
        AgentJSONRenderer renderer = new AgentJSONRenderer();
        
        JSONObject json;
        // JAX-RS binds extended to false when the query parameter is absent, so the plain summary
        // is the default.
        if (extended) {
            json = renderer.toExtendedJSON(agent);
        }
        else {
            json = renderer.toJSON(agent);
        }
        
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces("application/json")
    @Summary("Update an agent")
    @Template("AGENT_JSON_TEMPLATE")
    public Response updateAgent(JSONObject json) throws Exception {
        AgentJSONRenderer renderer = new AgentJSONRenderer();
        renderer.updateAgent(agent, json);
        // The response is built from the agent after the update, so the caller sees the resulting
        // pools and properties rather than an echo of the request body.
        JSONObject agentJson = renderer.toExtendedJSON(agent);
        return Response.ok().entity(agentJson).build();
    }
    
    @DELETE
    @Summary("Delete an agent")
    public Response ignoreAgent() throws Exception {
        // The delete is committed at once, and the response carries no body.
        agent.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
    
    @GET
    @Path("/properties")
    @Produces("application/json")
    @Summary("Get all properties on an agent")
    public Response getAllProperties() throws Exception {
        return getPropertiesJson(agent.getPropertyNames());
    }
    
    @GET
    @Path("/properties/agent")
    @Produces("application/json")
    @Summary("Get agent properties on an agent")
    public Response getAgentProperties() throws Exception {
        return getPropertiesJson(agent.getAgentPropertyArray());
    }
    
    @GET
    @Path("/properties/system")
    @Produces("application/json")
    @Summary("Get system properties on an agent")
    public Response getAgentSystemProperties() throws Exception {
        return getPropertiesJson(agent.getSystemPropertyArray());
    }
    
    @GET
    @Path("/properties/environment")
    @Produces("application/json")
    @Summary("Get environments on an agent")
    public Response getAgentEnvironmentProperties() throws Exception {
        return getPropertiesJson(agent.getEnvironmentArray());
    }
    
    @GET
    @Path("/properties/locked")
    @Produces("application/json")
    @Summary("Get locked properties on an agent")
    public Response getAgentLockedProperties() throws Exception {
        return getPropertiesJson(agent.getLockedPropertyArray());
    }

    /**
     * All five property endpoints share this; each passes a different name array from the agent,
     * and that array's order becomes the response order.
     */
    private Response getPropertiesJson(String[] properties) throws Exception {
        AgentJSONRenderer renderer = new AgentJSONRenderer();
        JSONArray propertiesJson = renderer.propertiesToJSON(agent, properties);
        return Response.ok().entity(propertiesJson).build();
    }
}
