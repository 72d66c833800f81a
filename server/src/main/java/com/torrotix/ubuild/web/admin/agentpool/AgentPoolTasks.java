/*
 * Handles the web actions for agent pools: listing, viewing, creating, editing and deleting pools,
 * and changing which agents belong to a fixed pool. Most handlers begin or join a conversation and
 * then call getAgentPool. That method keeps the current pool in the conversation's "agentPool"
 * attribute, reloads it when the request names another id, and asserts view permission. The save
 * handlers validate the name, attach a new pool to the chosen teams, store it and commit the
 * conversation's unit of work before redirecting. The JSON list endpoints resolve agents through
 * getAgentArray or the agent factory and serialize them with buildAgentJSONMessage.
 */
package com.torrotix.ubuild.web.admin.agentpool;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecuredPersistent;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.web.admin.agent.AgentTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.search.QueryFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Task handler for agent pool actions.
 *
 */
public class AgentPoolTasks
    extends 
        SystemAgentPoolAdminSecured
    implements 
        SecureTask,
        Trailable,
        ConversationLifecycleSupport {
    
    private static final Logger log = Logger.getLogger(AgentPoolTasks.class);
    /**
     * Shared singleton factories, held statically and used by every request handled by this class.
     */
    private static AgentPoolFactory factory = AgentPoolFactory.getInstance();
    private static AgentFactory agentsFactory = AgentFactory.getInstance();
    
    public static String ALAS_DISABLED = "alas_disabled";

    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";
    
    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";
    
    /*
     * Request parameters.
     */
    public static final String AGENT_IDS = "agentIds";
    
    /**
     * Get the agent pool from the request or the conversation and check view permission.
     */
    protected AgentPool getAgentPool(
            HttpServletRequest request,
            boolean required)
    throws Exception {
        
        AgentPool result = null;
        
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "agentPoolId");
        
        // The pool is cached in the conversation, so the handlers of one conversation work on the
        // same instance and its uncommitted changes.
        result = (AgentPool) conversation.getAttribute("agentPool");
        
        // A restore happens only when the request carries an id and nothing is cached or the
        // cached id differs. For example, with pool 5 cached, agentPoolId=7 restores pool 7 and
        // replaces the attribute. A request with no id keeps pool 5.
        if ((id != null)
                && ((result == null) 
                        || (!id.equals(result.getId())))) {
            result = factory.restore(id);
            conversation.setAttribute("agentPool", result);
        }
        
        // When required is true and neither the request nor the conversation yields a pool, this
        // throws instead of returning null.
        if ((result == null)
                && required) {
            throw new AttributeMissingException(
                    TranslateMessage.translate("AgentPoolIsMissing"));
        }
        
        if (result != null) {
            // View permission is asserted for every pool returned, whether it came from the cache
            // or was just restored.
            Authority.getInstance().assertPermission(result, UBuildAction.AGENT_POOL_VIEW);
        }
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail stays null if loading the pool throws, because the exception is caught and
        // only logged.
        BreadCrumbTrail trail = null;
        try {
            AgentPool agentPool = getAgentPool(request, false);
            if (agentPool != null) {
                // With a pool in hand the trail leads to that pool; with none it falls back to the
                // admin pool list trail.
                trail = BreadCrumbTrail.createOpenAgentPoolsCrumbTrail(agentPool);
            }
            else {
                trail = BreadCrumbTrail.createAdminAgentPoolsCrumbTrail();
            }
        }
        catch (Exception e) {
            log.error("Error creating agent pool breadcrumb trail");
        }
        
        return trail;
    }
    
    public DynamicResponse viewAgentPoolList(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Commits and closes the current conversation, or a new one, before the list page is
        // shown.
        getOrBeginConversation(request).commitAndClose();
        
        return new ForwardResponse(jspUrl("viewAgentPoolList"));
    }
    
    public DynamicResponse viewAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        
        DynamicResponse dr = null;
        getOrBeginConversation(request);
        AgentPool pool = getAgentPool(request, true);
        // Dispatches on the concrete pool type. A pool that is neither dynamic nor fixed leaves dr
        // null.
        if(pool instanceof DynamicAgentPool) {
            dr = new ForwardResponse(methodUrl("viewDynamicAgentPool"));
        } else if(pool instanceof FixedAgentPool) {
            dr = new ForwardResponse(methodUrl("viewFixedAgentPool"));
        }
        return dr;
    }
    
    public DynamicResponse newDynamicAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        
        getOrBeginConversation(request);
        // The team list and the resource role list fill the team and role choices on the creation
        // form that saveDynamicAgentPool reads back.
        List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();

        SecurityResourceType resType = UBuildResourceType.TYPE_PROJECT_TEMPLATE.getResourceType();
        List<SecurityResourceRole> resourceRoleList = 
                SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);
       
        request.setAttribute("teamSpaceList", teamList);
        request.setAttribute("resourceRoleList", resourceRoleList);
        
        // A new pool is shown through the edit handler, which sets mode=edit and forwards to the
        // view handler. The same page therefore serves as the creation form.
        return new ForwardResponse(methodUrl("editDynamicAgentPool"));
    }

    public DynamicResponse editDynamicAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // The "mode" attribute makes the shared view page render as an editable form instead of a
        // separate edit page.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewDynamicAgentPool"));
    }
    
    public DynamicResponse viewDynamicAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        
        // The result is discarded. The call loads the pool into the conversation and checks
        // permission for the page. It passes required=false so that the new-pool form works
        // without an id.
        getAgentPool(request, false);
        
        return new ForwardResponse(jspUrl("viewDynamicAgentPool"));
    }

    public DynamicResponse newFixedAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        // Same team and role setup as newDynamicAgentPool, here for the fixed pool form.
        List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();

        SecurityResourceType resType = UBuildResourceType.TYPE_PROJECT_TEMPLATE.getResourceType();
        List<SecurityResourceRole> resourceRoleList = 
                SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);
       
        request.setAttribute("teamSpaceList", teamList);
        request.setAttribute("resourceRoleList", resourceRoleList);
        
        // Routes through editFixedAgentPool, which sets edit mode and forwards to
        // viewFixedAgentPool.
        return new ForwardResponse(methodUrl("editFixedAgentPool"));
    }    
    
    public DynamicResponse editFixedAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewFixedAgentPool"));
    }    
    
    public DynamicResponse viewFixedAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        
        // Loads the pool into the conversation if an id is present. A missing pool is allowed so
        // that the creation form can render.
        getAgentPool(request, false);
        
        return new ForwardResponse(jspUrl("viewFixedAgentPool"));
    }    
    

    public DynamicResponse editAgents(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        getOrBeginConversation(request);
        // Editing membership needs an existing pool, so a missing one throws
        // AttributeMissingException.
        getAgentPool(request, true);
        
        return new ForwardResponse(jspUrl("editAgents"));
    }
    
    /**
     * Save the set of agents that are in this agent pool
     * @param request
     * @param response
     * @return a DynamicResponse that returns to viewAgentPool when the agents are saved.
     * @throws Exception
     */
    public DynamicResponse saveAgentsInAgentPool(HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
    	// Makes the fixed pool's membership equal the comma-separated agentIds parameter. It
    	// removes agents that are absent from the list, adds those not yet present, then stores
    	// and commits.
    	DynamicResponse result = null;
    	
    	Conversation conv = getOrBeginConversation(request);
        AgentPool agentPool = getAgentPool(request, true);
        
        // Get the list that was passed in the request
        String agentIdsString = Form.get(request, AGENT_IDS);
        log.debug("Agents To Add To Env:" + agentIdsString);
        
        // Set the list that was passed in the request to an array of Ids.
        String[] agentIds = null;
        // A blank or missing parameter becomes an empty array, which removes every current agent
        // from the pool. Ids are split on commas only and not trimmed, so each piece must be a
        // bare number for Long.valueOf below.
        if (StringUtils.isNotBlank(agentIdsString)) {
            agentIds = agentIdsString.split(",");
        }
        else {
            agentIds = new String[0];
        }
        // The set drops duplicate ids, so "3,3" adds agent 3 once.
        Set<String> agentIdsSet = new HashSet<>(Arrays.asList(agentIds));
        
        // Loop through all agents for the pool and add them to oldAgentsInEnvIdSet
        Set<String> oldAgentsInEnvIdSet = new HashSet<>();
        // Collects the ids of the agents now in the pool, as strings so they compare with the
        // request ids.
        for (Agent agent : getAgentArray(agentPool)) {
            oldAgentsInEnvIdSet.add(agent.getId().toString());
        }
        
        // Remove all agents that are still in found in the new set of agents
        oldAgentsInEnvIdSet.removeAll(agentIdsSet);
        
        // Only fixed pools have explicit membership. A dynamic pool here causes a
        // ClassCastException. Example: the pool holds 3 and 4 and the request sends "3,5". The set
        // of ids to remove is {3,4} minus {3,5}, which is {4}, so agent 4 is removed, 3 is skipped
        // as already present, and 5 is added.
        FixedAgentPool fixedPool = (FixedAgentPool) agentPool;
        
        // The agents remaining in oldAgentsInEnvIdSet are to be removed from the pool.
        for (String agentId : oldAgentsInEnvIdSet) {
        	// The containsAgent check guards against removing an agent that is no longer in the
        	// pool.
        	Agent agent = agentsFactory.restore(Long.valueOf(agentId));
        	if (fixedPool.containsAgent(agent)) {
        		fixedPool.removeAgent(agent);
        	}
        }
        
        // Add any agent that is not currently in the pool
        for (String agentId : agentIdsSet) {
        	Agent agent = agentsFactory.restore(Long.valueOf(agentId));
        	if (!fixedPool.containsAgent(agent)) {
        		fixedPool.addAgent(agent);
        	}
        }
        
        // The pool is stored before commitAndClose, so the membership changes are part of the
        // committed unit of work.
        agentPool.store();    	
    	
	    conv.commitAndClose();
	    
	    // Sends the top-level page to viewAgentPool, which dispatches to the fixed or dynamic view
	    // by pool type.
	    result = new RedirectTopResponse(methodUrl("viewAgentPool")).
	    	addParam("agentPoolId", agentPool.getId());
	    
	    return result;
    }

    /**
     * Create a JSON object of all the agents in an agent pool.
     * 
     * @param request
     * @param response
     * @return a cache free DynamicResponse
     * @throws Exception
     */
    public DynamicResponse agentPoolAgentList(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        
        getOrBeginConversation(request);
        
        // get the agent pool
        AgentPool agentPool = getAgentPool(request, false);
        
        // Without a pool the response is an empty list with totalRecords 0 rather than an error.
        Agent[] agents = agentPool == null ? new Agent[] {} : getAgentArray(agentPool); 

        String content = buildAgentJSONMessage(agents);

        // no-cache keeps the browser from reusing an old list after membership changes.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", content);
    }


    /**
     * Get a JSON Array of the agents that are in the system already but not in
     * this agent pool.
     * 
     * @param request
     * @param response
     * @return a Cache Free DynamicResponse
     * @throws Exception
     */
    public DynamicResponse addAgentsList(HttpServletRequest request,
            HttpServletResponse response) throws Exception  {

        getOrBeginConversation(request);
        // Candidate agents are those not already in this pool, so the pool is required.
        AgentPool agentPool = getAgentPool(request, true);
        
        List<Agent> eligibleAgentsToAdd = new ArrayList<Agent>();

        String queryString = Form.get(request, "query");
        // A null, empty, "*" or "all" query lists every agent from restoreAllConfigured. This
        // branch filters only on pool membership.
        if (queryString == null || queryString.equals("")
        		|| queryString.equals("*") || queryString.equals("all")) {
            Agent[] agents = agentsFactory.restoreAllConfigured();
            for (Agent agent : agents) {
                if (!agentPool.containsAgent(agent)) {
                	eligibleAgentsToAdd.add(agent);
                }
            }
        }
        else {
            // Any other query is normalized by QueryFormatter and matched against agent name, host
            // and description.
            String fixedQueryString = new QueryFormatter().formatQuery(queryString);
            Agent[] agents = agentsFactory.restoreAllWhereNameHostDescLike(fixedQueryString);
            for (Agent agent : agents) {
                // Search results also skip agents whose isConfigured is false, since those cannot
                // be added.
                if (!agentPool.containsAgent(agent)
                		// Cannot add disabled agents
                		&& agent.isConfigured()) {
                	eligibleAgentsToAdd.add(agent);
                }
            }
        }

        // Turn our List into an Array
        Agent[] result = new Agent[eligibleAgentsToAdd.size()];
        // Copies the candidates into a sized array for buildAgentJSONMessage, keeping the order
        // the factory returned.
        eligibleAgentsToAdd.toArray(result);
        String content = buildAgentJSONMessage(result);
 
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", content);
    }

    
    /**
     * Return the Agent Array for the specified Agent Pool.
     * 
     * @param agentPool
     * @return the Agent array
     * @throws PersistenceException if one happens.
     */
    protected Agent[] getAgentArray(AgentPool agentPool)
    throws PersistenceException {
        // The list is typed as Named so that NameComparator can sort the agents by name. The pool
        // stores endpoint ids, and each is resolved to an Agent.
        List<Named> agentList = new ArrayList<Named>();
        for (String endpoint : agentPool.getAgentList()) {
            Agent agent = AgentFactory.getInstance().restoreByEndpointId(endpoint);
            agentList.add(agent);
        }
        // Sorting makes the JSON list and the membership diff in saveAgentsInAgentPool iterate in
        // name order.
        Collections.sort(agentList, new Named.NameComparator());
        
        Agent[] result = new Agent[agentList.size()];
        return agentList.toArray(result);
    }

    
    /**
     * JSON Object notation as a String
     * @param agents an Array of Agents to build the JSON String for.
     * @return A JSON string of the Agents as an Array of Objects.
     */
    protected String buildAgentJSONMessage(Agent[] agents) {

        // Just writing JSON strings gets messy
        HashMap<String, Object> map = new HashMap<String, Object>();
        // totalRecords is the length of the array passed in, so it always equals the number of
        // items.
        map.put("totalRecords", Integer.valueOf(agents.length));
        List<HashMap<String, Object>> agentMaps = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            HashMap<String,Object> agentMap = new HashMap<String,Object>();
            // These keys are the property names the page reads. Key order in the output is not
            // fixed, because HashMap is used.
            agentMap.put("AgentId", agent.getId());
            agentMap.put("Name", agent.getName());
            agentMap.put("Host", agent.getHostname());
            // Description is left out entirely, not sent empty, when the agent has no description.
            if (!StringUtil.isEmpty(agent.getDescription())) {
                agentMap.put("Description", agent.getDescription());
            }
            agentMap.put("Configured", Boolean.valueOf(agent.isConfigured()));
            agentMap.put("Ignored", Boolean.valueOf(agent.isIgnored()));
            agentMaps.add(agentMap);
        }
        map.put("items", agentMaps);
        // Gson serializes the maps. One agent yields an object with totalRecords 1 and an items
        // array holding one object with AgentId, Name, Host, Configured, Ignored and, if present,
        // Description.
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    
    /**
     * Cancel handling of the agent pool.
     * 
     * @param request
     * @param response
     * @return a DynamicResponse
     * @throws Exception
     */
    public DynamicResponse cancelAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        // The pool is read before the conversation is cancelled, so its id is still available for
        // the redirect.
        AgentPool agentPool = getAgentPool(request, false);
        
        // Cancelling discards the changes pending in the conversation.
        conversation.cancel();
        
        DynamicResponse result;
        if (agentPool == null) {
            // With no pool, for example after cancelling the creation form, the cached attribute
            // is cleared and the user returns to the list.
            conversation.removeAttribute("agentPool");
            result = new RedirectResponse(methodUrl("viewAgentPoolList", false));
        }
        else {
        	// Fixed view is the default. Only a DynamicAgentPool is sent to the dynamic view.
        	String methodName = "viewFixedAgentPool";
        	if(agentPool instanceof DynamicAgentPool)
        		methodName = "viewDynamicAgentPool";
            result = new RedirectResponse(methodUrl(methodName))
                    .addParam("agentPoolId", agentPool.getId());
        }
        
        return result;
    }
    

    public DynamicResponse saveFixedAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {

    	 Conversation conversation = getOrBeginConversation(request);
         // A null pool means this save creates a new fixed pool. Otherwise it edits the cached or
         // requested one.
         SecuredPersistent agentPool = getAgentPool(request, false);
    	 AgentPool conflict = null;
         List<TeamSpace> teams = null;
         SecurityResourceRole role = null;
         
         DynamicResponse result= null;
         FormErrors errors = new FormErrors();
         
         String name = Form.get(request, "name");
         String description = Form.get(request, "description");
         
         if (StringUtils.isEmpty(name)) {
             errors.addFieldError("name", 
                                  TranslateMessage.translate("NameIsEmptyError"));
         }
         else {
             // A name clash counts only if the pool found by name is a different pool. Saving a
             // pool under its own name passes.
             conflict = AgentPoolFactory.getInstance().restoreForName(name);
             
             if ((conflict != null) 
                     && (!conflict.equals(agentPool))) {
                 errors.addFieldError("name", 
                                      TranslateMessage.translate("NameAlreadyInUseError", 
                                                                 name));
             }
         }
         
         // Teams and role are read only when creating. TeamInputHelper may add its own errors,
         // which join the name errors below.
         if (agentPool == null) {
             teams = TeamInputHelper.getTeams(request, errors);
             String resourceRoleId = Form.get(request, "resourceRoleId"); 
             if(resourceRoleId != null) {
                 // With no resourceRoleId the role stays null and is passed to addResource as is.
                 role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(resourceRoleId);
             }
         }
        
        // On any error the errors are placed on the request and the user is forwarded back to the
        // matching form, the new form or the edit form.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            if(agentPool == null)
                result = new ForwardResponse(methodUrl("newFixedAgentPool"));
            else
                result = new ForwardResponse(methodUrl("editFixedAgentPool"));
        }
        else {
           
            if (agentPool == null) {
                // The new pool's security resource is added, with the chosen role, to each chosen
                // team except the system team.
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                agentPool = new FixedAgentPool(name);
                
                for (TeamSpace team : teams) {
                    // The system team is recognized by reference comparison, not by equals.
                    if (team != systemTeam) {
                        SecurityResource resource = ((AgentPool)agentPool).getSecurityResource();
                        team.addResource(role, resource);
                    } 
                }
            }
            else {
            	((AgentPool)agentPool).setName(name);
            }
            
            ((AgentPool)agentPool).setDescription(description);
            ((AgentPool)agentPool).store();
            
            // Commits the unit of work but leaves the conversation open, then redirects with the
            // pool id so the view reloads it.
            conversation.getUow().commit();
            result = new RedirectResponse(methodUrl("viewFixedAgentPool"))
            .addParam("agentPoolId", ((AgentPool)agentPool).getId());
        }
        
        return result;
    }
    
    public DynamicResponse saveDynamicAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {

    	 Conversation conversation = getOrBeginConversation(request);
         // Mirrors saveFixedAgentPool for dynamic pools, with the same validation, team assignment
         // and commit.
         AgentPool agentPool = getAgentPool(request, false);
    	 AgentPool conflict = null;
         List<TeamSpace> teams = null;
         SecurityResourceRole role = null;
         
         DynamicResponse result= null;
         FormErrors errors = new FormErrors();
         
         String name = Form.get(request, "name");
         String description = Form.get(request, "description");
         
         if (StringUtils.isEmpty(name)) {
             errors.addFieldError("name", 
                                  TranslateMessage.translate("NameIsEmptyError"));
         }
         else {
             conflict = AgentPoolFactory.getInstance().restoreForName(name);
             
             if ((conflict != null) 
                     && (!conflict.equals(agentPool))) {
                 errors.addFieldError("name", 
                                      TranslateMessage.translate("NameAlreadyInUseError", 
                                                                 name));
             }
         }
         
         if (agentPool == null) {
             teams = TeamInputHelper.getTeams(request, errors);
             String resourceRoleId = Form.get(request, "resourceRoleId"); 
             if(resourceRoleId != null) {
                 role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(resourceRoleId);
             }
         }
        
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            if(agentPool == null)
                result = new ForwardResponse(methodUrl("newDynamicAgentPool"));
            else
                result = new ForwardResponse(methodUrl("editDynamicAgentPool"));
        }
        else {
           
            if (agentPool == null) {
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                agentPool = new DynamicAgentPool(name);
                
                // The security resource is fetched once and shared by every team assignment in the
                // loop.
                SecurityResource resource = agentPool.getSecurityResource();
                for (TeamSpace team : teams) {
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    } 
                }
            }
            else {
            	agentPool.setName(name);
            }
            
            agentPool.setDescription(description);
            // setName runs only when editing, because a new pool already gets its name from the
            // constructor.
            agentPool.store();
            
            conversation.getUow().commit();
            result = new RedirectResponse(methodUrl("viewDynamicAgentPool"))
            .addParam("agentPoolId", agentPool.getId());
        }
        
        return result;
    }
    
    /**
     * Delete an agent pool.
     * 
     * @param request
     * @param response
     * @return a DynamicResponse indicating the UI transistion.
     * @throws Exception
     */
    public DynamicResponse deleteAgentPool(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Uses ConversationRegistry.begin directly rather than getOrBeginConversation.
        Conversation conversation = ConversationRegistry.begin(request);
        AgentPool agentPool = getAgentPool(request, true);
        DynamicResponse dr;
        // The cached pool is removed from the conversation before deleting, so it is gone on both
        // the success and the failure paths.
        conversation.removeAttribute("agentPool");
        try {
            agentPool.delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewAgentPoolList", false));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);
            // On UnableToDeleteException the conversation is cancelled and closed, discarding the
            // delete. The message is built as "name|reason" for translation.
            conversation.cancelAndClose();
            String input = agentPool.getName() + "|" + e.getMessage();
            request.setAttribute("error", TranslateMessage.translate("UnableToDeleteMessage", input));
            // Uses a forward rather than a redirect so the error request attribute reaches the
            // list page.
            dr = new ForwardResponse(methodUrl("viewAgentPoolList"));
        }
        
        return dr;
    }
    
    
    public DynamicResponse addAgent(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        // Uses the existing conversation. The cast requires the pool to be a FixedAgentPool.
        FixedAgentPool agentPool = (FixedAgentPool) getAgentPool(request, true);
        Agent agent = new AgentTasks().getAgent(request);
        
        try {
            // If addAgent throws IllegalArgumentException, the commit is skipped and the user is
            // still redirected to the pool view.
            agentPool.addAgent(agent);
            conversation.commit();
        } catch(IllegalArgumentException iae) {
        	// Cannot add disabled agents so do nothing
        }
        return new RedirectResponse(methodUrl("viewAgentPool")).addParam("agentPoolId", agentPool.getId());
    }
    
    public DynamicResponse removeAgent(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        FixedAgentPool agentPool = (FixedAgentPool) getAgentPool(request, true);
        Agent agent = new AgentTasks().getAgent(request);
        
        // Removes the agent and commits the open conversation without closing it.
        agentPool.removeAgent(agent);
        conversation.commit();
        return new RedirectResponse(methodUrl("viewAgentPool")).addParam("agentPoolId", agentPool.getId());
    }
    
    public DynamicResponse viewAgent(HttpServletRequest request, HttpServletResponse response)    throws Exception {
        getOrBeginConversation(request);

        // Passes both the agent id and the pool id to the agent page. The pool lookup is required,
        // so a missing pool throws.
        Agent agent = new AgentTasks().getAgent(request);
        AgentPool pool = getAgentPool(request, true);
        return new RedirectResponse(
                new AgentTasks().methodUrl("viewAgent"))
                .addParam("agent_id", agent.getId())
                .addParam("agentPoolId", pool.getId());
    }

    protected String getStringParameter(HttpServletRequest request, 
            String parameterName) {
        // These three helpers delegate directly to Form, so subclasses can read parameters through
        // overridable methods.
        return Form.get(request, parameterName);
    }
    
    protected boolean getBooleanParameter(HttpServletRequest request, 
            String parameterName) {
        return Form.getBoolean(request, parameterName);
    }
    
    protected Set<String> getParameterNamesStartingWith(HttpServletRequest request, 
            String startingString) {
        return Form.getParameterNamesStartingWith(request, startingString);
    }

    @Override
    public DynamicResponse cancelSecurity(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Closes the conversation without committing, then returns to the pool view, which
        // dispatches by pool type.
        Conversation conversation = getConversation(request);
        AgentPool agentPool = getAgentPool(request, true);
        
        conversation.close();
        
        return new RedirectResponse(methodUrl("viewAgentPool"))
            .addParam("agentPoolId", agentPool.getId());
    }
    
    @Override
    protected SecuredPersistent getSecuredPersistent(HttpServletRequest request)
    throws Exception {
        // The inherited security handling works on the current pool, and that pool must be
        // present.
        return getAgentPool(request, true);
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Target used when the request's conversation no longer exists: the pool list.
        return methodUrl("viewAgentPoolList");
    }
}
