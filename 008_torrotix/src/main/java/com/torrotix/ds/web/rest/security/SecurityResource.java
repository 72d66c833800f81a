/*
 * Serves JAX-RS GET endpoints under /security that return JSON about how teams relate to securable
 * objects. They answer four questions: which teams the current user may create a type in, which
 * objects of a type are mapped to a team and under which resource roles, which are not mapped yet,
 * and which processes require a role. A type name string chooses the path. "Resource",
 * "Environment" and "Environment Template" get dedicated handlers that load the domain objects to
 * build names or application grouping, while other names go through a switch that picks a factory
 * from FactoryLookup. The unmapped lookups for environment templates and for the switch types swap
 * the UserLookup user for the system user and restore it in a finally block. The class has no
 * fields; factories are fetched on each call through small private getters.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessRequiredRoleMetadataGenerator;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resource.SecurityResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/security")
public class SecurityResource {
    /**
     * Returns one JSON entry per team and role pair for the given resource type name, each with
     * teamId and teamLabel, plus resourceRoleId and resourceRoleLabel when a role applies. The
     * applyManagePermission flag switches the source of teams from the user's default teams for
     * the type to the teams where the user can edit team mappings.
     */
    @GET
    @Path("/teamsWithCreateAction/{SecurityType}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamsByCreatePermissions(@PathParam("SecurityType") String type, @QueryParam("applyManagePermission") boolean applyManagePermission) throws Exception {
        // First build a mapping from each team to the roles which let the user
        // create objects of the associated type in that team.
        JSONArray result = new JSONArray();
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        // The team action tied to the resource type decides which branch below supplies the teams.
        Action action = SecuritySchemaHelper.getInstance().getTeamActionForResourceType(resourceType);
        SecurityUser user = UserLookup.getUser();
        Map<TeamSpace, List<SecurityResourceRole>> creatableTeamMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        // With no team action for the type, every team of the current user qualifies; the single
        // null in each list yields one entry with no role fields.
        if (action == null) {
            for (TeamSpace team : SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user)) {
                List<SecurityResourceRole> standardRoleList = new ArrayList<SecurityResourceRole>();
                standardRoleList.add(null);
                creatableTeamMappings.put(team, standardRoleList);
            }
        }
        else {
            // Each team again gets a one-element list holding null, so entries for teams found
            // through manage permission carry no role.
            if (applyManagePermission) {
                for (TeamSpace team : SecuritySchemaHelper.getInstance().getTeamsUserCanEditTeamsIn(resourceType)) {
                    List<SecurityResourceRole> roleList = new ArrayList<SecurityResourceRole>();
                    roleList.add(null);
                    creatableTeamMappings.put(team, roleList);
                }
            }
            else {
                // Replaces the empty map entirely with the helper's teams and roles, so a team
                // with two roles produces two entries.
                creatableTeamMappings = SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(resourceType);
            }
        }
        
        // Then use the key set from that mapping to obtain a list of objects which can be added to the team space mapping
        List<TeamSpace> teams = new ArrayList<TeamSpace>(creatableTeamMappings.keySet());
        // Sorting uses TeamSpace's natural ordering, so the output follows that order instead of
        // the map's iteration order.
        Collections.sort(teams);
        for (TeamSpace team : teams) {
            // Teams with this fixed id are left out of the result, whatever the mapping holds.
            if (team.getId().equals("20000000000000000000000100000000")) {
                continue;
            }
            for (SecurityResourceRole role : creatableTeamMappings.get(team)) {
                JSONObject entry = new JSONObject();

                entry.put("teamId", team.getId());
                entry.put("teamLabel", team.getName());

                if (role != null) {
                    entry.put("resourceRoleId", role.getId());
                    entry.put("resourceRoleLabel", role.getName());
                }

                result.put(entry);
            }
        }
        return result;
    }

    /**
     * Lists the objects of one type mapped to a team, each with the resource roles it is mapped
     * through. A caller who cannot manage security and is not on the team gets an empty array
     * rather than an error.
     */
    @GET
    @Path("/team/{team}/resourceMappings/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamSpaceResourceMappingsForType(@PathParam("team") TeamParam teamParam , @PathParam("type") String type, @QueryParam("parent") UUID parentId) throws Exception {
        JSONArray result = new JSONArray();
        SecurityHelper securityHelper = new SecurityHelper();
        if (!securityHelper.canUserManageSecurity() && !FactoryLookup.getTeamFactory().isUserOnTeam(UserLookup.getUser(), teamParam.getValue())) {
            return new JSONArray();
        }
        // These three type names need the domain objects to build names or grouping, so they get
        // dedicated handlers; every other name goes to the factory switch, which throws on names
        // it does not know.
        if (type.equals("Resource")) {
            result = getResourceMappingsForResources(teamParam, type, parentId);
        }
        else if (type.equals("Environment")) {
            result = getResourceMappingsForEnvironments(teamParam, type);
        }
        else if (type.equals("Environment Template")) {
            result = getResourceMappingsForEnvironmentTemplates(teamParam, type);
        }
        else {
            result = getTeamSpaceResourceMappingsForTypeInternal(teamParam, type);
        }
        return result;
    }

    /**
     * Returns id and name for each team the current user is on, in the order the team factory
     * returns them.
     */
    @Deprecated
    @GET
    @Path("/getTeamsForCurrentUser")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamsForCurrentUser() throws Exception {
        SecurityUser user = UserLookup.getUser();
        JSONArray result = new JSONArray();
        List<TeamSpace> teams = getTeamFactory().getAllTeamsForUser(user);
        for (TeamSpace team : teams) {
            JSONObject entry = new JSONObject();
            entry.put("id", team.getId());
            entry.put("name", team.getName());
            result.put(entry);
        }
        return result;
    }

    /**
     * Resolves the team's mapped security resources to Resource objects and emits one entry per
     * resource that has no resource template, named by its path and carrying its roles.
     */
    private JSONArray getResourceMappingsForResources(TeamParam teamParam , String type, UUID parentId) throws Exception {
        JSONArray result = new JSONArray();
        ResourceRoleResource roleRes = new ResourceRoleResource();
        SecurityResourceResource resres = new SecurityResourceResource();
        Map<com.torrotix.security.SecurityResource,Set<SecurityResourceRole>> map = getResourceFactory().getMappedSecurityResources(teamParam);
        List<String> securityIds = getSecurityResourceIds(map.keySet());

        List<Resource> resources = getResourceFactory().getResourcesForSecurityResources(securityIds);
        for (Resource resource : resources) {
            // Resources created from a resource template are left out of the listing.
            if (resource.getResourceTemplate() == null) {
                JSONObject entry = resres.toJSON(resource.getSecurityResource());
                // Drops the first character of the path, e.g. "/web/tomcat" becomes "web/tomcat".
                entry.put("name", resource.getPath().substring(1));
                // The entry is added before resourceRoles is set; the array holds the same object,
                // so the later put still shows in the output.
                result.put(entry);

                Set<SecurityResourceRole> roles = map.get(resource.getSecurityResource());
                // A resource with no role set in the map gets no resourceRoles key at all.
                if (roles != null) {
                    entry.put("resourceRoles", roleRes.toJSON(roles, JSONOutputType.BASIC));
                }
            }
        }
        return result;
    }

    /**
     * Builds a two-level tree with one node per application name, whose children are that
     * application's mapped environments, each with its roles. Environments of applications with
     * the same name share one node.
     */
    private JSONArray getResourceMappingsForEnvironments(TeamParam teamParam, String type) throws Exception {
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource,Set<SecurityResourceRole>> roleMapping = getEnvironmentFactory().getMappedSecurityResources(teamParam);
        List<String> securityIds = getSecurityResourceIds(roleMapping.keySet());
        List<Environment> environments = getEnvironmentFactory().getEnvironmentsBySecurityResources(securityIds);
        Map<String, JSONArray> applicationMappings = new HashMap<String, JSONArray>();
        for(Environment env: environments) {
            // Each environment's roles come from the same map its security resource id was drawn
            // from.
            JSONObject mappingJson = this.getChildSecurityObjectJson(env.getSecurityResource(), roleMapping.get(env.getSecurityResource()));
            if (applicationMappings.containsKey(env.getApplication().getName())) {
                applicationMappings.get(env.getApplication().getName()).put(mappingJson);
            }
            else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                applicationMappings.put(env.getApplication().getName(), envJsonArray);
            }
        }
        
        // Iteration follows the HashMap, so application nodes come out in no sorted order.
        for (String appName : applicationMappings.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("name", appName);
            entry.put("children", applicationMappings.get(appName));
            result.put(entry);
        }
        
        return result;
    }
    
    /**
     * Builds the same tree as for environments, but over the team's mapped environment templates,
     * grouped by application template name.
     */
    private JSONArray getResourceMappingsForEnvironmentTemplates(TeamParam teamParam, String type) throws Exception {
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource,Set<SecurityResourceRole>> roleMapping = 
                FactoryLookup.getEnvironmentTemplateFactory().getMappedSecurityResources(teamParam);
        Map<String, JSONArray> appTemplateMappings = new HashMap<String, JSONArray>();
        List<String> securityIds = getSecurityResourceIds(roleMapping.keySet());
        Set<EnvironmentTemplate> envTemplates = FactoryLookup.getEnvironmentTemplateFactory().
                getEnvironmentTemplatesBySecurityResources(securityIds);
        for(EnvironmentTemplate envTemplate: envTemplates) {
            ApplicationTemplate applicationTemplate = envTemplate.getApplicationTemplate();
            JSONObject mappingJson = this.getChildSecurityObjectJson(envTemplate.getSecurityResource(), roleMapping.get(envTemplate.getSecurityResource()));
            if (appTemplateMappings.containsKey(applicationTemplate.getName())) {
                appTemplateMappings.get(applicationTemplate.getName()).put(mappingJson);
            }
            else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                appTemplateMappings.put(applicationTemplate.getName(), envJsonArray);
            }
        }
        
        for (String appTempName : appTemplateMappings.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("name", appTempName);
            entry.put("children", appTemplateMappings.get(appTempName));
            result.put(entry);
        }
        
        return result;
    }

    /**
     * Builds a leaf node for the mapping trees: the security resource JSON under resource, each
     * role as full JSON under resourceRoles, and hasChildren false because nothing nests below an
     * environment or template.
     */
    private JSONObject getChildSecurityObjectJson(com.torrotix.security.SecurityResource secResource, Collection<SecurityResourceRole> secResourceRoles) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray resourceRoles = new JSONArray();
        for(SecurityResourceRole resourceRole: secResourceRoles) {
            resourceRoles.put(new ResourceRoleResource().toJSON(resourceRole));
        }
        result.put("resource", new SecurityResourceResource().toJSON(secResource));
        result.put("resourceRoles", resourceRoles);
        result.put("hasChildren", false);
        return result;
    }

    /**
     * Lists the type's objects not yet mapped to the team, optionally filtered by name. It
     * delegates with no role, which narrows who passes the permission check in the four-argument
     * version.
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamUnmappedResources(@PathParam("team") TeamParam teamParam, 
            @PathParam("type") String type,
            @QueryParam("name") String filterString) throws Exception {
        return getTeamUnmappedResources(teamParam, type, null, filterString);
    }
    
    /**
     * Collects ids in the collection's iteration order; an empty collection yields an empty list.
     */
    private List<String> getSecurityResourceIds(Collection<com.torrotix.security.SecurityResource> secReses) {
        List<String> result = new ArrayList<String>(secReses.size());
        for (com.torrotix.security.SecurityResource res : secReses) {
            result.add(res.getId());
        }
        return result;
    }

    /**
     * Lists objects of the type not mapped to the team under the given role, optionally filtered
     * by the name query parameter. Only users who can manage security, or whose roles carrying the
     * type's team action include the requested role, get results; others get an empty array.
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamUnmappedResources(@PathParam("team") TeamParam teamParam, 
                                            @PathParam("type") String type,
                                            @PathParam("role") ResourceRoleParam resourceRoleParam,
                                            @QueryParam("name") String filterString) throws Exception {
        JSONArray result = new JSONArray();
        SecurityResourceRole role = null;
        // Without a role path segment the role stays null, so a user who cannot manage security
        // passes only if allowedRoles contains null.
        if (resourceRoleParam != null) {
            role = resourceRoleParam.getValue();
        }
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        SecurityHelper helper = new SecurityHelper();
        Action manageTeams = SecuritySchemaHelper.getInstance().getTeamActionForResourceType(resourceType);
        Set<SecurityResourceRole> allowedRoles = getResourceRoleFactory().getSecurityResourceRolesWhereUserHasAction(manageTeams);
        if(!helper.canUserManageSecurity() && !allowedRoles.contains(role)) {
            return result;
        }
        if (type.equals("Resource")) {
            List<com.torrotix.security.SecurityResource> secRes = FactoryLookup.getResourceFactory().getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);
            List<String> securityIds = getSecurityResourceIds(secRes);
            List<Resource> resources = getResourceFactory().getResourcesForSecurityResources(securityIds);
            for (Resource resource : resources) {
                // Templated resources are skipped, and names use the path minus its first
                // character, matching the mapped-resource listing.
                if (resource.getResourceTemplate() == null) {
                    JSONObject entry = new SecurityResourceResource().toJSON(resource.getSecurityResource());
                    entry.put("name", resource.getPath().substring(1));
                    result.put(entry);
                }
            }
        }
        else if (type.equals("Environment")) {
            List<com.torrotix.security.SecurityResource> secRes = FactoryLookup.getEnvironmentFactory().getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);
            List<String> securityIds = getSecurityResourceIds(secRes);
            List<Environment> environments = getEnvironmentFactory().getEnvironmentsBySecurityResources(securityIds);
            for (Environment environment : environments) {
                JSONObject entry = new SecurityResourceResource().toJSON(environment.getSecurityResource());
                // Prefixes the application name, e.g. application "Shop" and environment "QA" give
                // "Shop/QA", so equally named environments of different applications stay
                // distinct.
                String name = environment.getApplication().getName() + "/" + entry.getString("name"); 
                entry.put("name", name);
                result.put(entry);
            }
        }
        else if (type.equals("Environment Template")) {
            // Saves the caller so it can be put back after the lookups run as the system user.
            SecurityUser currentUser = UserLookup.getUser();
            try {
                // The factory lookups below run with the system user set in UserLookup instead of
                // the caller.
                UserLookup.setUser(UserLookup.getSystemUser());
                List<com.torrotix.security.SecurityResource> secRes = FactoryLookup.getEnvironmentTemplateFactory().
                        getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);
            
                List<String> securityIds = getSecurityResourceIds(secRes);
                Set<EnvironmentTemplate> environmentTemplates = FactoryLookup.getEnvironmentTemplateFactory().
                        getEnvironmentTemplatesBySecurityResources(securityIds);
                for (EnvironmentTemplate envTemplate : environmentTemplates) {
                    ApplicationTemplate applicationTemplate = envTemplate.getApplicationTemplate();
                    // Templates that are deleted, or whose application template is deleted, are
                    // skipped.
                    if (envTemplate.getPersistenceData().isDeleted() || applicationTemplate.getPersistenceData().isDeleted()) {
                        continue;
                    }
                    JSONObject entry = new SecurityResourceResource().toJSON(envTemplate.getSecurityResource());
                    String name = applicationTemplate.getName() + "/" + entry.getString("name"); 
                    entry.put("name", name);
                    result.put(entry);
                }
            }
            finally {
                // Restoring in finally puts the caller back even if a lookup throws, so later code
                // does not keep running as the system user.
                UserLookup.setUser(currentUser);
            }
        }
        else {
            // Remaining types go through the factory switch, which throws a TranslatableException
            // on names it does not know.
            result = getTeamUnmappedResourcesInternal(teamParam, type, resourceRoleParam, filterString);
        }
        return result;
    }

    /**
     * Finds the latest versions of persisted objects whose requiredRoleId metadata equals the
     * role's id. Their names come back split into componentProcesses and applicationProcesses
     * lists.
     */
    @GET
    @Path("/role/{roleId}/processes")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcessesUsingRole(@PathParam("roleId") RoleParam roleParam) throws JSONException{
        JSONObject result = new JSONObject();

        Role role = roleParam.getValue();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        RecordMetadataCondition condition = new RecordMetadataCondition(ProcessRequiredRoleMetadataGenerator.class, "requiredRoleId", role.getId(), RecordMetadataCondition.MetadataComparison.EQ);
        @SuppressWarnings("deprecation")
        List<Persistent> processes =
                VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(condition);

        List<String> affectedComponentProcesses = new ArrayList<String>();
        List<String> affectedApplicationProcesses = new ArrayList<String>();
        for (Persistent p : processes) {
            // Each match is treated as a process; kinds other than component or application
            // processes go into neither list.
            PersistentProcess process = (PersistentProcess)p;
            if (process instanceof ComponentProcess) {
                affectedComponentProcesses.add(process.getName());
                continue;
            }
            if (process instanceof ApplicationProcess) {
                affectedApplicationProcesses.add(process.getName());
                continue;
            }
        }

        result.put("componentProcesses", affectedComponentProcesses);
        result.put("applicationProcesses", affectedApplicationProcesses);
        return result;
    }
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    /**
     * Maps a type name to its securable factory and returns each security resource mapped to the
     * team in BASIC form, with its roles.
     */
    private JSONArray getTeamSpaceResourceMappingsForTypeInternal(TeamParam teamParam, String type) throws Exception {
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource,Set<SecurityResourceRole>> map =
                new HashMap<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>>();

        SecurableFactory fact = null;

        // Switches on the exact type name, so spelling and case must match; any other name throws
        // a TranslatableException carrying that name.
        switch (type) {
            case "Agent":
                fact = FactoryLookup.getAgentFactory();
                break;

            case "Agent Pool":
                fact = FactoryLookup.getAgentPoolFactory();
                break;

            case "Agent Relay":
                fact = FactoryLookup.getRelayFactory();
                break;

            case "Application":
                fact = FactoryLookup.getApplicationFactory();
                break;

            case "Application Template":
                fact = FactoryLookup.getApplicationTemplateFactory();
                break;


            case "Component":
                fact = FactoryLookup.getComponentFactory();
                break;

            case "Component Template":
                fact = FactoryLookup.getComponentTemplateFactory();
                break;

            case "Environment":
                fact = FactoryLookup.getEnvironmentFactory();
                break;

            case "Process":
                fact = FactoryLookup.getProcessFactory();
                break;

            case "Cloud Connection":
                fact = FactoryLookup.getVirtualResourceFactory();
                break;

            case "Resource Template":
                fact = FactoryLookup.getResourceTemplateFactory();
                break;

            default:
                throw new TranslatableException("Unknown type: %s", type);
        }

        // The empty map created above is replaced by the factory's result.
        map = fact.getMappedSecurityResources(teamParam);

        SecurityResourceResource resres = new SecurityResourceResource();
        ResourceRoleResource roleRes = new ResourceRoleResource();

        for (Map.Entry<com.torrotix.security.SecurityResource,Set<SecurityResourceRole>> ent : map.entrySet()) {
            com.torrotix.security.SecurityResource secRes = ent.getKey();
            Set<SecurityResourceRole> roles = ent.getValue();

            // Entries follow the map's entry order; resourceRoles is added after the object is in
            // the array, which still shows because the array holds the object itself.
            JSONObject obj = resres.toJSON(secRes, JSONOutputType.BASIC);
            result.put(obj);

            obj.put("resourceRoles", roleRes.toJSON(roles, JSONOutputType.BASIC));
        }

        return result;
    }

    /**
     * Uses the same factory switch as the mapped lookup, plus Environment Template, but returns
     * the team's unmapped security resources for the role and name filter.
     */
    private JSONArray getTeamUnmappedResourcesInternal(TeamParam teamParam, 
                                                       String type, 
                                                       ResourceRoleParam resRoleParam,
                                                       String filterString) throws Exception {
        List<com.torrotix.security.SecurityResource> resources = new ArrayList<com.torrotix.security.SecurityResource>();

        SecurableFactory fact = null;

        switch (type) {
            case "Agent":
                fact = FactoryLookup.getAgentFactory();
                break;

            case "Agent Pool":
                fact = FactoryLookup.getAgentPoolFactory();
                break;

            case "Agent Relay":
                fact = FactoryLookup.getRelayFactory();
                break;

            case "Application":
                fact = FactoryLookup.getApplicationFactory();
                break;

            case "Application Template":
                fact = FactoryLookup.getApplicationTemplateFactory();
                break;

            case "Environment Template":
                fact = FactoryLookup.getEnvironmentTemplateFactory();
                break;

            case "Component":
                fact = FactoryLookup.getComponentFactory();
                break;

            case "Component Template":
                fact = FactoryLookup.getComponentTemplateFactory();
                break;

            case "Environment":
                fact = FactoryLookup.getEnvironmentFactory();
                break;

            case "Process":
                fact = FactoryLookup.getProcessFactory();
                break;

            case "Cloud Connection":
                fact = FactoryLookup.getVirtualResourceFactory();
                break;

            case "Resource Template":
                fact = FactoryLookup.getResourceTemplateFactory();
                break;

            default:
                throw new TranslatableException("Unknown type: %s", type);
        }
        // Runs the factory lookup as the system user and restores the caller in finally, whether
        // or not the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            resources = fact.getUnmappedSecurityResources(teamParam, resRoleParam, filterString);
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        // Serialises the whole list in one call instead of entry by entry.
        return new SecurityResourceResource().toJSON(resources);
    }

    /**
     * The team factory comes from SecurityConfiguration, not FactoryLookup.
     */
    private TeamFactory getTeamFactory() {
        return SecurityConfiguration.getTeamFactory();
    }

    /**
     * Supplies the roles checked against the type's team action in the unmapped-resources
     * permission check.
     */
    private ResourceRoleFactory getResourceRoleFactory() {
        return SecurityConfiguration.getResourceRoleFactory();
    }
}
