/*
 * Converts a workflow's job-config graph to and from JSON. toSimpleJSON writes each vertex's
 * WorkflowDefinitionJobConfig as a node object and each arc as a pair of node ids. parse works the
 * other way: parseNodeList restores or creates each node, applies the JSON settings, stores it and
 * records it in idMap under the id string it was sent with. parseArcSet then links nodes by
 * looking those strings up. Because the map is instance state, nodes must be parsed before arcs.
 * Entries from one parse stay in the map for any later parse on the same renderer.
 */
package com.torrotix.ubuild.web.rest.workflow.graph;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigFactory;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class GraphJSONRenderer extends BaseJSONRenderer {
    
    /**
     * Keys are node id strings exactly as received. This lets a node sent with a non-numeric id
     * such as new-1 still be the end of an arc in the same request.
     */
    private Map<String, WorkflowDefinitionJobConfig> idMap = new HashMap<String, WorkflowDefinitionJobConfig>();
    
    public JSONObject toSimpleJSON(Graph<WorkflowDefinitionJobConfig> object) throws Exception {
        JSONObject json = new JSONObject();
        put(json, "nodes", toJSON(object.getVertexArray()));
        put(json, "arcs", toJSON(object.getArcSet()));
        return json;
    }
    
    public Graph<WorkflowDefinitionJobConfig> parse (JSONObject json) throws Exception {
        Graph<WorkflowDefinitionJobConfig> graph = new Graph<WorkflowDefinitionJobConfig>();
        JSONArray nodeListArray = json.getJSONArray("nodes");
        JSONArray arcSetArray = json.getJSONArray("arcs");
        
        // Nodes go first, because parseArcSet resolves arc ends only through the idMap entries
        // that parseNode writes.
        parseNodeList(graph, nodeListArray);
        parseArcSet(graph, arcSetArray);
        return graph;
    }
    
    private JSONArray toJSON(Vertex<WorkflowDefinitionJobConfig>[] vertexList) throws Exception {
        JSONArray array = new JSONArray();
        for (Vertex<WorkflowDefinitionJobConfig> vertex : vertexList ) {
            array.put(toJSON(vertex.getData()));
        }
        return array;
    }
    
    private JSONArray toJSON(Set<Graph.Arc<WorkflowDefinitionJobConfig>> arcSet) throws Exception {
        JSONArray array = new JSONArray();
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc : arcSet) {
            JSONObject json = new JSONObject();
            // Arc ends are written as their nodes' ids, the same values written under each node's
            // id key, so parse can match them up.
            put(json, "from", arc.getFrom().getData().getId());
            put(json, "to", arc.getTo().getData().getId());
            array.put(json);
        }
        return array;
    }
    
    private JSONObject toJSON(WorkflowDefinitionJobConfig node) throws Exception {
        JSONObject json = new JSONObject();
        put(json, "id", node.getId());
        put(json, "workflow", node.getWorkflowDefinition().getId());
        put(json, "job", node.getJobConfig().getId());
        put(json, "agent-lock-duration", node.isJobLockForWorkflow() ? AgentLockType.WORKFLOW : AgentLockType.JOB);
        put(json, "pre-condition-script", node.getJobPreConditionScript().getId());
        addAgentConfigToJSON(node, json);
        addWorkDirConfigToJSON(node, json);
        return json;
    }
    
    private void addAgentConfigToJSON(WorkflowDefinitionJobConfig node, JSONObject json) throws Exception {
        JSONObject object = new JSONObject();
        // The checks run in order. Agentless wins over any filter, and a null filter means the
        // parent's agent. Any other filter is cast to AgentPoolFilter, so a filter of another type
        // makes the cast throw ClassCastException.
        if (node.isAgentless()) {//NO_AGENT
            put(object, "type", AgentConfigType.NO_AGENT);
        }
        else if (node.getJobAgentFilter() == null) {//USE_PARENT
            put(object, "type", AgentConfigType.USE_PARENT_AGENT);
        }
        else {//AGENT_POOL
            AgentPoolFilter filter = (AgentPoolFilter)node.getJobAgentFilter();
            put(object, "type", AgentConfigType.AGENT_POOL);
            put(object, "pool", filter.getAgentPool().getId());
        }
        put(json, "agent-config", object);
    }
    
    private void addWorkDirConfigToJSON(WorkflowDefinitionJobConfig node, JSONObject json) throws Exception {
        JSONObject object = new JSONObject();
        // Order decides here too: the source-script flag wins over the parent flag. Only when
        // neither is set is the node's own work-dir script id written.
        if (node.isJobUsingSourceWorkDirScript()) {//USE_SOURCE
            put(object, "type", WorkDirConfigType.USE_SOURCE);
        }
        else if (node.isJobUsingParentWorkDir()) {//USE_PARENT
            put(object, "type", WorkDirConfigType.USE_PARENT);
        }
        else {//SCRIPT
            WorkDirScript script = node.getJobWorkDirScript();
            put(object, "type", WorkDirConfigType.SCRIPT);
            put(object, "script", script.getId());
        }
        put(json, "work-dir-config", object);
    }
    
    private void parseArcSet(Graph<WorkflowDefinitionJobConfig> graph, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++ ) {
            JSONObject json = array.getJSONObject(i);
            // Arc ends are found by their raw from and to strings, matched against node id strings
            // as sent rather than parsed as numbers.
            WorkflowDefinitionJobConfig fromNode = idMap.get(getJSONString(json, "from"));
            WorkflowDefinitionJobConfig toNode = idMap.get(getJSONString(json, "to"));
            graph.addArc(fromNode, toNode);
        }
    }
    
    private void parseNodeList(Graph<WorkflowDefinitionJobConfig> graph, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            graph.createVertex(parseNode(json));
        }
    }
    
    private WorkflowDefinitionJobConfig parseNode(JSONObject json) throws Exception {
        String workflowDefinitionId = getJSONString(json, "workflow");
        // The workflow and job ids must be numeric. Long.valueOf throws NumberFormatException for
        // anything else, which is not caught here and aborts the whole parse.
        WorkflowDefinition workflow = WorkflowDefinitionFactory.getInstance().restore(Long.valueOf(workflowDefinitionId));

        String jobId = getJSONString(json, "job");
        JobConfig job  = JobConfigFactory.getInstance().restore(Long.valueOf(jobId));
        WorkflowDefinitionJobConfig node;

        // A non-numeric id, or a numeric one for which restore returns null, gives a new node for
        // the posted workflow and job. Only the id parse is inside the try, so this fallback
        // covers nothing else.
        try {
            Long id = Long.valueOf(getJSONString(json, "id"));
            node = WorkflowDefinitionJobConfigFactory.getInstance().restore(id);
        }
        catch (NumberFormatException e) {
            node = new WorkflowDefinitionJobConfig(workflow, job);
        }
        if(node == null) {
             node = new WorkflowDefinitionJobConfig(workflow, job);
        }
        // Job and workflow are set on restored nodes too, so the posted values replace the stored
        // ones.
        node.setJobConfig(job);
        node.setWorkflowDefinition(workflow);
        // The pre-condition script id must also be numeric. The script is restored and set on
        // every parsed node.
        Long preConditionScriptId = Long.valueOf(getJSONString(json, "pre-condition-script"));
        JobPreConditionScript script = JobPreConditionScriptFactory.getInstance().restore(preConditionScriptId);
        node.setJobPreConditionScript(script);
        
        JSONObject agentConfig = json.getJSONObject("agent-config");
        setAgentFilter(node, agentConfig);
        
        JSONObject workDirConfig = json.getJSONObject("work-dir-config");
        setWorkDirConfig(node, workDirConfig);
        
        String lockDuration = getJSONString(json, "agent-lock-duration");
        // Only the exact string WORKFLOW gives a workflow-long lock; any other value, or none,
        // means a job lock.
        node.setJobLockForWorkflow(AgentLockType.WORKFLOW.name().equals(lockDuration));
        
        // Each node is stored as soon as it is parsed, before any arc is read.
        node.store();
        
        // The node is registered under the id string as sent, not its stored id. Arcs in the same
        // request must therefore use the client's ids, for example new-1 for a node just created.
        idMap.put(getJSONString(json, "id"), node);
        return node;
        
    }
    
    private void setAgentFilter(WorkflowDefinitionJobConfig node, JSONObject agentConfig) throws Exception {
        // An unknown type string makes valueOf throw IllegalArgumentException. AGENT_POOL wraps
        // the restored pool in a new AgentPoolFilter each time.
        AgentConfigType agentConfigType = AgentConfigType.valueOf(getJSONString(agentConfig, "type"));
        if (AgentConfigType.NO_AGENT == agentConfigType) {
            node.setAgentless(true);
        }
        else if (AgentConfigType.USE_PARENT_AGENT == agentConfigType) {
            node.setJobAgentFilter(null);
        }
        else {
            String agentPoolId = getJSONString(agentConfig, "pool");
            AgentPool pool = AgentPoolFactory.getInstance().restore(Long.valueOf(agentPoolId));
            AgentPoolFilter filter = new AgentPoolFilter(pool);
            node.setJobAgentFilter(filter);
        }
    }
    
    private void setWorkDirConfig(WorkflowDefinitionJobConfig node, JSONObject workDirConfig) throws Exception {
        // The type string must match a WorkDirConfigType name exactly, and SCRIPT needs a numeric
        // script id to restore.
        WorkDirConfigType workDirConfigType = WorkDirConfigType.valueOf(getJSONString(workDirConfig, "type"));
        if (WorkDirConfigType.USE_SOURCE == workDirConfigType) {
            node.setJobUsingSourceWorkDirScript(true);
        }
        else if (WorkDirConfigType.USE_PARENT == workDirConfigType) {
            node.setJobUsingParentWorkDir(true);
        }
        else {
            String workDirScriptId = getJSONString(workDirConfig, "script");
            WorkDirScript script = WorkDirScriptFactory.getInstance().restore(Long.valueOf(workDirScriptId));
            node.setJobWorkDirScript(script);
        }
    }

}
