/*
 * Converts fixed agent pools to and from JSON for the REST resources. toSimpleJSON renders a pool
 * with its agent ids and its REST location. createFixedAgentPool and updateFixedAgentPool apply a
 * request body to a pool and then commit the current UnitOfWork, so callers of either one don't
 * commit again. Agents arrive as a JSON array of ids under "agents", and each id is restored
 * through AgentFactory before the agent is added to the pool.
 */
package com.torrotix.ubuild.web.rest.agentpool.fixed;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.SecureObjectJSONRenderer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FixedAgentPoolJSONRenderer extends SecureObjectJSONRenderer {
    
    private List<String> errors = new ArrayList<String>();
    
    JSONObject toSimpleJSON(FixedAgentPool pool) throws JSONException {
        
        JSONObject json = new JSONObject();
        put(json, "id", pool.getId());
        put(json, "name", pool.getName());
        put(json, "description", pool.getDescription());
        put(json, "agents", agentIdListToJSON(pool.getAgentIdList()));
        // The location is built from the id, so a pool with id 7 renders /rest2/fixedAgentPools/7;
        // the collection resource copies this value into the Location header on create.
        put(json, "location", "/rest2/fixedAgentPools/" + pool.getId());
        return json;
    }
    
    JSONArray agentIdListToJSON(List<Long> agentIdList) throws JSONException {
        
        JSONArray ids = new JSONArray();
        for (Long id : agentIdList) {
            ids.put(id);
        }
        
        return ids;
    }
    
    List<Long> agentIdListFromJSON(JSONObject json) throws JSONException {
        
        List<Long> result = new ArrayList<Long>();
        // getJSONArray throws JSONException when "agents" is absent, so both create and update
        // require the key; an empty array yields an empty list.
        JSONArray agentIds = json.getJSONArray("agents");
        for (int i = 0; i < agentIds.length(); i++) {
            Long agentId = agentIds.getLong(i);
            result.add(agentId);
        }
        
        return result;
    }
    
    FixedAgentPool createFixedAgentPool(JSONObject json) throws Exception {
        
        String name = getJSONString(json, "name");
        FixedAgentPool pool = new FixedAgentPool(name);

        // "teams" is required as well, since getJSONArray throws when it is missing, and setTeams
        // from SecureObjectJSONRenderer applies the array to the new pool.
        JSONArray teamsArray = json.getJSONArray("teams");
        setTeams(pool, teamsArray);
        
        String description = getJSONString(json, "description");
        // The description is set only when getJSONString returns a non-null value.
        if (description != null) {
            pool.setDescription(description);
        }
        
        List<Long> agentIdList = agentIdListFromJSON(json);
        if (agentIdList != null) {
            for (Long agentId : agentIdList) {
                // Each listed id is restored through AgentFactory in array order before the agent
                // is added to the pool.
                Agent agent = AgentFactory.getInstance().restore(agentId);
                pool.addAgent(agent);
            }
        }

        // store() comes first, then the current UnitOfWork is committed, before the pool is
        // returned for rendering.
        pool.store();
        UnitOfWork.getCurrent().commit();
        
        return pool;
    }

    void updateFixedAgentPool(FixedAgentPool pool, JSONObject json) throws Exception {
        
        // The agent list is read first, so a body without "agents" throws before any field of the
        // pool has changed.
        List<Long> agentIdList = agentIdListFromJSON(json);
        
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");

        // Name and description keep their old values when getJSONString gives null for them.
        if (name != null) {
            pool.setName(name);
        }
        if (description != null) {
            pool.setDescription(description);
        }
        // Membership is replaced, not merged: a pool holding agents 1 and 2 that is updated with
        // [2,3] ends with agents 2 and 3, and an empty array empties the pool.
        pool.removeAllAgents();
        if (agentIdList != null) {
            for (Long agentId : agentIdList) {
                Agent agent = AgentFactory.getInstance().restore(agentId);
                pool.addAgent(agent);
            }
        }

        // Unlike creation, no store() call comes before this commit; the pool passed in comes from
        // the collection resource's lookup.
        UnitOfWork.getCurrent().commit();        
    }

    public List<String> getErrors() {
        return errors;
    }

}
