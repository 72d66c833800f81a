package com.torrotix.ubuild.web.rest.agentpool;

import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/*
 * Utility class for rendering various JSON views for AgentPool objects
 *
 */
public class AgentPoolJSONRenderer extends BaseJSONRenderer {
    
    /**
     * Produces a JSONObject with basic representation of the specified agent pool
     * @throws JSONException
     */
    JSONObject toSimpleJSON(AgentPool agentPool)
    throws JSONException {
        // Only id and name are rendered, so this view stays small for the collection listing.
        JSONObject json = new JSONObject();
        put(json, "id", agentPool.getId());
        put(json, "name", agentPool.getName());
        return json;
    }
    
    /**
     * Gets all agent pools
     * @throws PersistenceException
     * @throws JSONException
     */
    JSONArray getAllAgentPools()
    throws PersistenceException, JSONException {
        JSONArray json = new JSONArray();
        // The output keeps the array order that restoreAll returns. An empty array gives "[]".
        AgentPool[] agentPools = AgentPoolFactory.getInstance().restoreAll();
        for(AgentPool agentPool : agentPools) {
            json.put(this.toSimpleJSON(agentPool));    
        }
        return json;   
    }
}
