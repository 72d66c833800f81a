/*
 * Converts agents to and from JSON for the agent REST resources. toJSON builds the summary from
 * the agent itself, from its live status looked up by endpoint id in AgentManager's status map,
 * and from the lock manager's count of locks on the agent's lockable resource. toExtendedJSON adds
 * pool membership and displayed property values. updateAgent applies a partial JSON update,
 * reconciles fixed-pool membership against the list given, edits properties, then stores the agent
 * and commits the current unit of work. Both the extended view and the update find pools through
 * getAgentPoolsContainingAgent, which scans every pool.
 */
package com.torrotix.ubuild.web.rest.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.web.admin.agent.UIAgent;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AgentJSONRenderer extends BaseJSONRenderer {
    
    private static final Logger log = Logger.getLogger(AgentJSONRenderer.class);
    
    public JSONObject toJSON(Agent agent) throws Exception {
        JSONObject json = new JSONObject();
        AgentManager manager = AgentManager.getInstance();
        Map<String, AgentStatus> agentStatusMap = manager.getAgentStatusMap();
        // Status is keyed by the agent's endpoint id, not by the persistent id written to "id".
        AgentStatus status = agentStatusMap.get(agent.getEndpointId());
        
        put(json, "id", agent.getId());
        put(json, "name", agent.getName());
        put(json, "description", agent.getDescription());
        put(json, "host", agent.getHostname());
        
        UIAgent uiAgent = new UIAgent(agent,status);
        // get the agent status
        put(json, "status", uiAgent.getStatus());
        
        // get the version of the agent (if it's available)
        String ver=status.getVersion();
        
        // A missing or empty version is written as "N/A", so the field always holds text.
        if (ver == null || ver.length() <=0) {
            put(json, "version", "N/A");
        }
        else {
            put(json, "version", ver);
        }
        
        put(json, "throughput", agent.getThroughputMetric());
        
        // get any active jobs on this agent
        try {
            LockableResource agentRes = LockableResourceFactory.getInstance().getForAgent(agent);
            // activeJobs is left out entirely when the agent has no lockable resource, or when the
            // lookup throws PersistenceException; that failure is only logged and the rest of the
            // JSON is still built.
            if (agentRes != null) {
                int activeJobs = LockManagerService.getLockManager().getNumberOfLocksOnResource(agentRes);
                put(json, "activeJobs", activeJobs);
            }
        }
        catch (PersistenceException e) {
            log.error("Could not get Agent LockableResource", e);
        }
        
        put(json, "maxJobs", agent.getMaxJobs());
        put(json, "ignored", agent.isIgnored());
        put(json, "configured", agent.isConfigured());
        
        // last online time
        Long lastOnlineMillis = agent.getLastOnlineTime();
        String lastOnlineString = null;
        
        // lastOnline carries the raw milliseconds and lastOnlineString the short date-time text
        // from DateHelper; when the agent has no last online time, both are passed to put as null.
        if (lastOnlineMillis != null) {
            DateFormat df = DateHelper.getInstance().getShortDateTimeFormat();
            lastOnlineString = df.format(lastOnlineMillis);
        }
        
        put(json, "lastOnline", lastOnlineMillis);
        put(json, "lastOnlineString", lastOnlineString);
        
        return json;
    }

    /**
     * Adds to the toJSON summary an agentPools array, holding the name and dynamic flag of each
     * pool that contains the agent, and a properties array covering every property name the agent
     * reports.
     */
    public JSONObject toExtendedJSON(Agent agent) throws Exception {
        JSONObject json = this.toJSON(agent);
        
        JSONArray agentPoolsContainingAgent = new JSONArray();
        List<AgentPool> agentPools = getAgentPoolsContainingAgent(agent);
        for (AgentPool agentPool : agentPools) {
            JSONObject agentPoolJson = new JSONObject();
            put(agentPoolJson, "name", agentPool.getName());
            put(agentPoolJson, "dynamic", agentPool.isDynamic());
            agentPoolsContainingAgent.put(agentPoolJson);
        }
        put(json, "agentPools", agentPoolsContainingAgent);
        
        put(json, "properties", propertiesToJSON(agent, agent.getPropertyNames()));
        
        return json;
    }

    /**
     * Emits one name/value object per requested name, in the order given, using the value's
     * displayed form; the AgentResource property endpoints all render through this.
     */
    public JSONArray propertiesToJSON(Agent agent, String[] properties) throws JSONException {
        JSONArray propertiesJson = new JSONArray();
        for (String propName : properties) {
            AgentPropertyValue value = agent.getPropertyValue(propName);
            JSONObject propertyJson = new JSONObject();
            put(propertyJson, "name", propName);
            put(propertyJson, "value", value.getDisplayedValue());
            propertiesJson.put(propertyJson);
        }
        return propertiesJson;
    }

    /**
     * Fields absent from the JSON leave the agent unchanged, except configured and ignored, which
     * fall back to true and false when missing. A blank name is skipped, but an empty description
     * is applied.
     */
    public void updateAgent(Agent agent, JSONObject json) throws Exception {
        String name = this.optJSONString(json, "name");
        String desc = this.optJSONString(json, "description");
        Integer throughput = this.optJSONInteger(json, "throughput");
        Integer maxJobs = this.optJSONInteger(json,
                "maxJobs");
        
        Boolean isConfigured = json.optBoolean("configured", true);
        Boolean isIgnored = json.optBoolean("ignored", false);
        
        JSONArray agentPools = json.optJSONArray("agentPools");
        JSONArray properties = json.optJSONArray("properties");
        
        if (StringUtils.isNotBlank(name)) {
            agent.setName(name);
        }
        
        if (desc != null) {
            agent.setDescription(desc);
        }
        
        if (throughput != null) {
            agent.setThroughputMetric(throughput.intValue());
        }
        
        if (maxJobs != null) {
            agent.setMaxJobs(maxJobs.intValue());
        }
        
        agent.setConfigured(isConfigured);
        agent.setIgnored(isIgnored);
        
        // Membership is reconciled only when agentPools is present. Fixed pools named in the list
        // gain the agent if they lack it, and fixed pools that hold it but are not named lose it.
        // Dynamic pools and unknown names are skipped, so an empty array removes the agent from
        // every fixed pool.
        if (agentPools != null) {
            List<AgentPool> userSpecifiedAgentPools = new ArrayList<AgentPool>();
            // Captured before any change; the first loop uses it so an agent already in a pool is
            // not added again.
            List<AgentPool> agentPoolsContainingAgent = getAgentPoolsContainingAgent(agent);

            for (int i = 0; i < agentPools.length(); i++) {
                JSONObject agentPoolJson = agentPools.getJSONObject(i);
                String agentPoolName = agentPoolJson.getString("name");
                AgentPool agentPool = AgentPoolFactory.getInstance().restoreForName(agentPoolName);
                if (agentPool != null && agentPool.isDynamic() == false) {
                    userSpecifiedAgentPools.add(agentPool);
                    // The cast relies on every non-dynamic pool being a FixedAgentPool, here and
                    // in the removal loop.
                    FixedAgentPool fixedAgentPool = (FixedAgentPool)agentPool;
                    if (agentPoolsContainingAgent.contains(agentPool) == false) {
                        fixedAgentPool.addAgent(agent);
                    }
                }
            }
            
            for (AgentPool agentPool : agentPoolsContainingAgent) {
                if (agentPool.isDynamic() == false && userSpecifiedAgentPools.contains(agentPool) == false) {
                    FixedAgentPool fixedAgentPool = (FixedAgentPool)agentPool;
                    fixedAgentPool.removeAgent(agent);
                }
            }
        }

        if (properties != null) {
            for (int i = 0; i < properties.length(); i++) {
                JSONObject property = properties.getJSONObject(i);
                String propName = property.getString("name");
                String value = optJSONString(property, "value");
                // Names containing "sys/" or "locked/" anywhere are skipped, so system and locked
                // properties cannot be changed here. An entry with a value must carry a "secure"
                // boolean, since getBoolean throws JSONException when the key is missing. An entry
                // without a value removes the property if the agent has it.
                if (propName.contains("sys/") == false && propName.contains("locked/") == false) {
                    if (value != null) {
                        Boolean isSecure = property.getBoolean("secure");
                        agent.setPropertyValue(propName, value, isSecure);
                    }
                    else {
                        if (agent.hasPropertyValue(propName)) {
                            agent.removePropertyValue(propName);
                        }
                    }
                }
            }
        }
        
        // The agent is stored and the unit of work committed only after every step above has
        // succeeded; an exception earlier skips both.
        agent.store();
        UnitOfWork.getCurrent().commit();
    }
    
    /**
     * Loads every agent pool and keeps those whose containsAgent is true, in the order restoreAll
     * returns them.
     */
    private List<AgentPool> getAgentPoolsContainingAgent(Agent agent) throws Exception {
        List<AgentPool> result = new ArrayList<AgentPool>();
        AgentPool[] agentPools = AgentPoolFactory.getInstance().restoreAll();
        for (AgentPool agentPool : agentPools) {
            if (agentPool.containsAgent(agent)) {
                result.add(agentPool);
            }
        }
        return result;
    }
}
