package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.resource.SecurityResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.role.RoleResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST resource for teams. It handles team CRUD, the user and group role mappings, and the
 * resource mappings, each under /team/{team}.
 */
@Path("team")
public class TeamResource
extends AbstractResource<TeamSpace> {

    @Context
    UriInfo uriInfo;

    /**
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getBasicJSON(TeamSpace target)
    throws Exception {
        JSONObject result = new JSONObject();

        // Load properties into JSON
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());

        // Can this object be deleted
        result.put("isDeletable", 
                SecurityConfiguration.getInstance().isDeletable(target.getId()));

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(TeamSpace target)
            throws Exception {
        JSONObject result = new JSONObject();
        // The team is wrapped in a TeamParam so the same code as the roleMappings route builds the
        // array.
        result.put("roleMappings", getTeamSpaceRoleMappings(new TeamParam(target)));
        return result;
    }

    /**
     * Stores the given UriInfo, checks view permissions then returns the teams as JSON array.
     * 
     * @param request HttpServletRequest
     * @param uriInfo the UriInfo to use
     * @return team json
     * @throws Exception
     */
    public Response getTeams(HttpServletRequest request, UriInfo uriInfo) throws Exception {
        // The injected uriInfo field is overwritten, so this value is used for later calls on this
        // instance.
        this.uriInfo = uriInfo;
        return getTeams(request);
    }

    /**
     * REST route for this resource.
     * Checks view permissions then returns the teams as JSON array.
     * 
     * @param request HttpServletRequest
     * @return team json
     * @throws Exception
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTeams(@Context HttpServletRequest request)
    throws Exception {
    	JSONArray teamsJSON = new JSONArray();
    	// Callers allowed to view users or groups see every team. Everyone else sees only the
    	// teams of the current user.
    	if (new SecurityHelper().canCurrentUserCanViewUsersOrGroups()) {
    		List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeams();
    		teamsJSON = teamsToJsonArray(teams);
    	}
    	else {
    		// the user can't view users or groups; only the teams of the current user are listed
    		SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
    		List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
    		teamsJSON = teamsToJsonArray(teams);
    	}
    	
    	return Response.status(Status.OK).entity(teamsJSON).build();
    }
    
    /**
     * Only id and name are written. The description and role mappings are left out of the list
     * view.
     */
    private JSONArray teamsToJsonArray(List<TeamSpace> teams) throws Exception {
        JSONArray result = new JSONArray();
        
        for (TeamSpace team : teams) {
        	JSONObject entry = new JSONObject();
        	entry.put("id", team.getId());
        	entry.put("name", team.getName());
        	result.put(entry);
        }
        
        return result;
    }
    
    /**
     * Get the list of teamspaces.
     * 
     * @return a JSON array representing the list of teams.
     * @throws Exception
     */
    @Deprecated
    public JSONArray getTeams()
    throws Exception {
        // Load all teams
        return toJSON(
                SecurityConfiguration.getTeamFactory().getAllTeams(),
                new JSONOutputType[0]);
    }

    /**
     * REST route for this resource.
     * Get information about a specific team.
     * 
     * @param team the team to retrieve.
     * @return team information
     * @throws Exception
     */
    @GET
    @Path("/{team}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getTeam(
        @PathParam("team") TeamParam team
    ) throws Exception {
        // JSONOutputType.ALL includes the extended JSON, so the role mappings are embedded in this
        // response.
        return toJSON(team.getValue(), JSONOutputType.ALL);
    }

    /**
     * REST route for this resource.
     * Delete the specified team
     * 
     * @param team the team to delete.
     * @return response
     * @throws Exception
     */
    @DELETE
    @Path("/{team}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response deleteTeam(@PathParam("team") TeamParam teamParam)
    throws Exception {
        TeamSpace team =  teamParam.getValue();
        SecurityConfiguration.getTeamFactory().deleteTeam(team);

        return Response.ok().build();
    }

    /**
     * REST route for this resource.
     * Create a new team.
     * 
     * @param input team JSON object
     * @return team JSON object
     * @throws Exception
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject createTeam(String input)
    throws Exception {
        // Malformed input throws JSONException from the constructor before any team is created.
        JSONObject submittedJson = new JSONObject(input);

        TeamSpace team = saveOrCreateFromJson(null, submittedJson);
        // The team is serialized with the default output types, without the ALL type used by
        // getTeam.
        return toJSON(team);
    }

    /**
     * REST route for this resource.
     * Save a team
     * 
     * @param input team JSON object
     * @return team JSON object
     * @throws Exception 
     */
    @SuppressWarnings("static-method")
    @PUT
    @Path("/{team}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject updateTeam(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {

        // The team is changed in place, and the same instance is serialized afterwards.
        JSONObject submittedJson = new JSONObject(input);
        TeamSpace team = teamParam.getValue();
        saveOrCreateFromJson(team, submittedJson);
        return toJSON(team);
    }

    /**
     * Saves or creates a team from the given JSON object.
     * @param team input team. if null, create a new team.
     * @param submittedJson the json object to turn into a team.
     * @return team
     * @throws Exception 
     */
    private TeamSpace saveOrCreateFromJson(TeamSpace team,
            JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // A null team means create. The name is given to the factory, while an existing team is
        // renamed in place.
        if (team == null) {
            team = SecurityConfiguration.getTeamFactory().createTeam(name);
        }
        else {
            team.setName(name);
        }

        // The description is written on every save, so whatever the lookup returns for a missing
        // "description" key replaces the stored value.
        team.setDescription(description);

        JSONArray roleMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "roleMappings");

        if (roleMappings != null) {
            // Removing and then adding makes the team's user and group role pairs match the
            // submitted list. A missing roleMappings key leaves the mappings as they are. An empty
            // array removes every mapping.
            removeUsersGroupsFromTeam(team, roleMappings);
            addUsersGroupsToTeam(team, roleMappings);
        }

        return team;
    }

    /**
     * REST route for this resource.
     * Remove a user from the specified role for the given team.
     * 
     * @param team the team from which to remove the user.
     * @param role the role to remove the user from.
     * @param user the user to remove.
     * @return Response
     * @throws Exception
     */
    @DELETE
    @Path("/{team}/role/{role}/user/{user}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeUserFromRoleOnTeam(
        @PathParam("team") TeamParam teamParam,
        @PathParam("role") RoleParam roleParam,
        @PathParam("user") UserParam userParam
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();
        SecurityUser user = userParam.getValue();

        boolean removed = team.removeUserFromRole(user, role);

        Response response;

        // A removed pair answers 204. A pair the team did not hold answers 304, so callers can
        // tell the two apart.
        if (removed) {
            response = Response.noContent().build();
        }
        else {
            response = Response.notModified().build();
        }

        return response;
    }

    /**
     * REST route for this resource.
     * Gets the role mappings for a specific team.
     * @param team the team to get role mappings for
     * @return a JSON array of role mappings
     * @throws Exception
     */
    @GET
    @Path("/{team}/roleMappings")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTeamSpaceRoleMappings(
        @PathParam("team") TeamParam teamParam
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONArray result = new JSONArray();
        // User pairs are listed before group pairs. User entries carry a "user" key and group
        // entries a "group" key, each with a "role".
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            JSONObject roleJson = new JSONObject();

            roleJson.put("user", new UserResource().toJSON(userRole.getUser()));
            roleJson.put("role", new RoleResource().toJSON(userRole.getRole()));

            result.put(roleJson);
        }
        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            JSONObject roleJson = new JSONObject();

            roleJson.put("group", new GroupResource().toJSON(groupRole.getGroup()));
            roleJson.put("role", new RoleResource().toJSON(groupRole.getRole()));

            result.put(roleJson);
        }
        return result;
    }

    /**
     * REST route for this resource.
     * Adds a role mapping to the given team.
     * @param team
     * @param input
     * @return
     * @throws Exception
     */
    @POST
    @Path("/{team}/roleMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response addRoleMapping(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        Role role = new RoleParam(roleString).getValue();

        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");

        // "user" takes precedence over "group". If neither is present, nothing changes and the
        // response is still 200.
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.addUserToRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.addGroupToRole(group, role);
        }

        return Response.ok().build();
    }


    /**
     * REST route for this resource.
     * Removes a role mapping from the given team.
     * @param team
     * @param input
     * @return
     * @throws Exception
     */
    @DELETE
    @Path("/{team}/roleMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response removeRoleMapping(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        Role role = new RoleParam(roleString).getValue();

        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");

        // Same precedence as addRoleMapping: "user" wins over "group", and a body with neither
        // still returns 200.
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.removeUserFromRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.removeGroupFromRole(group, role);
        }

        return Response.ok().build();
    }


    /**
     * REST route for this resource.
     * Gets a list of valid users/groups for the given team role.
     * @param team
     * @param role
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{team}/roleMappings/{role}/validMembers")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getValidRoleMemberList(
        @PathParam("team") TeamParam teamParam,
        @PathParam("role") RoleParam roleParam
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();

        List<JSONObject> resultList = new ArrayList<JSONObject>();

        List<SecurityUser> existingUsers = team.getUsersInRole(role);
        List<Group> existingGroups = team.getGroupsInRole(role);

        // load all users and groups
        List<SecurityUser> allUsers = SecurityConfiguration.getUserFactory().getAllUsers();
        List<Group> allGroups = SecurityConfiguration.getGroupFactory().getAllGroups();

        // filter out users already in the team role
        for (SecurityUser user : allUsers) {
            // Membership uses equals on SecurityUser, so filtering depends on how users are
            // compared.
            if (!existingUsers.contains(user)) {
                JSONObject resultObject = new UserResource().toJSON(user);
                // The "type" field lets callers tell users from groups in the merged list.
                resultObject.put("type", "user");

                resultList.add(resultObject);
            }
        }

        // filter out groups already in the team role
        for (Group group : allGroups) {
            // Membership uses equals on Group, just as the user filter uses equals on
            // SecurityUser.
            if (!existingGroups.contains(group)) {
                JSONObject resultObject = new GroupResource().toJSON(group);
                resultObject.put("type", "group");

                resultList.add(resultObject);
            }
        }

        // Users and groups are merged into one list and sorted by their "name" field, so the two
        // kinds interleave.
        Collections.sort(resultList, new JSONUtilities.JSONObjectStringComparator("name"));

        JSONArray result = new JSONArray();

        for (JSONObject resultObject : resultList) {
            result.put(resultObject);
        }

        return result;
    }


    /**
     * REST route for this resource.
     * Gets the resource mappings for the given team.
     * @param team
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{team}/resourceMappings")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTeamSpaceResourceMappings(
        @PathParam("team") TeamParam teamParam
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONArray result = new JSONArray();

        List<ResourceForTeam> teamResources =
            SecurityConfiguration.getResourceFactory().getAllResourcesForTeam(team);
        for (ResourceForTeam teamResource : teamResources) {
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("resource", new SecurityResourceResource().toJSON(teamResource.getResource()));
            mappingJson.put("resourceRole", new ResourceRoleResource().toJSON(teamResource.getResourceRole()));

            result.put(mappingJson);
        }

        return result;
    }

    /**
     * REST route for this resource.
     * Get the resource mappings for the given team. Organized by resource type name. 
     * @param team
     * @param type the resource type name
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{team}/resourceMappings/{type}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTeamSpaceResourceMappingsForType(
        @PathParam("team") TeamParam teamParam,
        @PathParam("type") String type
    ) throws Exception {
        JSONArray result = new JSONArray();

        TeamSpace team = teamParam.getValue();
        // The type is looked up by name, so the path segment must be a resource type name, not an
        // id.
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);

        List<ResourceForTeam> teamResources =
            SecurityConfiguration.getResourceFactory().getAllActiveResourcesForTeamByResourceType(team, resourceType);

        Map<String, List<SecurityResourceRole>> roleMapping = 
            getResourceRoleMapForTeamSpaceMappings(team, resourceType, teamResources);

        // Holds each distinct resource once, in the order it first appears among the mappings.
        List<SecurityResource> resources = getResourceListForTeamSpaceMappings(teamResources);

        for (SecurityResource resource : resources) {
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("resource", new SecurityResourceResource().toJSON(resource));

            JSONArray resourceRoles = new JSONArray();
            // Both this list and roleMapping are built from the same teamResources, so every
            // resource id here has an entry with at least one role. If either is built from a
            // different source, get() can return null and the loop throws.
            for (SecurityResourceRole resourceRole : roleMapping.get(resource.getId())) {
                resourceRoles.put(new ResourceRoleResource().toJSON(resourceRole));
            }
            mappingJson.put("resourceRoles", resourceRoles);

            result.put(mappingJson);
        }

        return result;
    }

    /**
     * Get a list of resource IDs for the given list of ResourceForTeam entities.
     * @param teamResources
     * @return
     */
    public List<String> getResourceIdListForTeamSpaceMappings(List<ResourceForTeam> teamResources) {
        List<String> result = new ArrayList<String>();

        for (ResourceForTeam teamResource : teamResources) {
            // This removes duplicate ids and keeps first-seen order. contains on a list makes it
            // quadratic in the number of mappings.
            if (!result.contains(teamResource.getResource().getId())) {
                result.add(teamResource.getResource().getId());
            }
        }

        return result;
    }

    /**
     * Get a list of Resource entities for a list of ResourceForTeam entities.
     * @param teamResources
     * @return
     */
    public List<SecurityResource> getResourceListForTeamSpaceMappings(List<ResourceForTeam> teamResources) {
        List<SecurityResource> result = new ArrayList<SecurityResource>();

        for (ResourceForTeam teamResource : teamResources) {
            // Duplicates are detected with equals on SecurityResource.
            if (!result.contains(teamResource.getResource())) {
                result.add(teamResource.getResource());
            }
        }

        return result;
    }

    /**
     * Get a map of Resource ID to list of Resource Roles mapped through the given Resource Type.
     * @param team
     * @param type
     * @param teamResources
     * @return
     */
    public Map<String, List<SecurityResourceRole>> getResourceRoleMapForTeamSpaceMappings(
            TeamSpace team, SecurityResourceType type, List<ResourceForTeam> teamResources) {
        Map<String, List<SecurityResourceRole>> result =
                new HashMap<String, List<SecurityResourceRole>>();

        for (ResourceForTeam teamResource : teamResources) {
            String resourceId = teamResource.getResource().getId();
            SecurityResourceRole resourceRole = teamResource.getResourceRole();

            List<SecurityResourceRole> entry;

            // Groups the roles by resource id. For example, mappings (r1,A), (r1,B) and (r2,A)
            // give {r1:[A,B], r2:[A]}. Putting an existing list back is harmless.
            if (result.containsKey(resourceId)) {
                entry = result.get(resourceId);
            }
            else {
                entry = new ArrayList<SecurityResourceRole>();
            }

            entry.add(resourceRole);
            result.put(resourceId, entry);
        }

        return result;
    }

    /**
     * Adds the given resource to the team through the given resourceRole.
     * @param team
     * @param input
     * @return
     * @throws Exception
     */
    @POST
    @Path("/{team}/resourceMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response addResourceMapping(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        SecurityResource resource = null;
        String resourceString = JSONUtilities.getStringFromJsonObject(submittedJson, "resource");
        // The "resource" value is treated as a resource id.
        resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceString);

        SecurityResourceRole resourceRole = null;
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // Without "resourceRole", null is passed to addResource as the role.
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        team.addResource(resourceRole, resource);

        return Response.ok().build();
    }

    @PUT
    @Path("/{team}/batchResourceMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response addResourceMappings(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        JSONArray resources =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");

        SecurityResourceRole resourceRole = null;
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        // Every id in the array is mapped with the same role. Ids are handled one at a time, so a
        // failure midway leaves the earlier ones already added.
        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource =
                    SecurityConfiguration.getResourceFactory().getResourceById(resourceString);
            team.addResource(resourceRole, resource);
        }

        return Response.ok().build();
    }


    /**
     * Removes the given resource from the team through the given resourceRole.
     * @param team
     * @param input
     * @return
     * @throws Exception
     */
    @DELETE
    @Path("/{team}/resourceMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response removeResourceMapping(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        SecurityResource resource = null;
        String resourceString = JSONUtilities.getStringFromJsonObject(submittedJson, "resource");
        resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceString);

        SecurityResourceRole resourceRole = null;
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // Without "resourceRole", null is passed to removeResource as the role.
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        team.removeResource(resourceRole, resource);

        return Response.ok().build();
    }

    @DELETE
    @Path("/{team}/batchResourceMappings")
    @Produces({MediaType.TEXT_PLAIN})
    public Response removeResourceMappings(
        @PathParam("team") TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        JSONArray resources =
                JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");

        SecurityResourceRole resourceRole = null;
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        // Ids are removed one at a time with a shared role, so a failure midway leaves the earlier
        // ones already removed.
        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource =
                    SecurityConfiguration.getResourceFactory().getResourceById(resourceString);
            team.removeResource(resourceRole, resource);
        }

        return Response.ok().build();
    }

    /**
     * Gets the list of resources that are not mapped to a team.
     * @param team
     * @param type
     * @param filterString the filter (can contain * wild cards)
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{team}/unmappedResources/{type}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTeamUnmappedResources(
            @PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @QueryParam("name") String filterString
    ) throws Exception {
        // Delegates with a null resource role, which the role-specific route also uses when no
        // role is given.
        return getTeamUnmappedResources(teamParam, type, null, filterString);
    }

    /**
     * Gets the list of resources that are not mapped to a team through a specific resource role.
     * @param team
     * @param type
     * @param role
     * @param filterString the filter (can contain * wild cards)
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{team}/unmappedResources/{type}/{role}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTeamUnmappedResources(
            @PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @PathParam("role") ResourceRoleParam resourceRoleParam,
            @QueryParam("name") String filterString
    ) throws Exception {
        JSONArray resourceJson = new JSONArray();

        TeamSpace team = teamParam.getValue();
        SecurityResourceRole role = null;
        // A null role is passed on to getActiveResourcesForResourceTypeAndRole unchanged.
        if (resourceRoleParam != null) {
            role = resourceRoleParam.getValue();
        }

        SecurityResourceType resourceType =
            SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);

        List<SecurityResource> teamResources = new ArrayList<SecurityResource>();
        List<ResourceForTeam> teamResourceMappings =
            team.getActiveResourcesForResourceTypeAndRole(resourceType, role);
        for (ResourceForTeam teamResource : teamResourceMappings) {
            teamResources.add(teamResource.getResource());
        }

        List<SecurityResource> resources;
        // Without a name filter, every active resource of the type is a candidate.
        if (filterString == null) {
            resources =
                    SecurityConfiguration.getResourceFactory().getAllActiveResourcesForResourceType(resourceType);
        }
        else {
            // Filtering by name
            // Unescape escaped *'s, then turn * wild cards into SQL LIKE wild cards
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');

            // Appending '%' makes every filter a prefix match. "web" finds "web", "webapp" and
            // "web-01".
            if (!filterString.endsWith("%")) {
                filterString += '%';
            }

            resources =
                SecurityConfiguration.getResourceFactory().getActiveResourcesOfTypeWithLikeName(
                        resourceType, filterString);
        }

        for (SecurityResource resource : resources) {
            // Already-mapped resources are left out by equals on SecurityResource. Each lookup
            // scans the list, so the cost is candidates times mapped resources.
            if (!teamResources.contains(resource)) {
                resourceJson.put(new SecurityResourceResource().toJSON(resource));
            }
        }

        return resourceJson;
    }

    /**
     * Removes all user roles from the team that do not appear in the JSON.
     * Also removes all group roles from the team that do not appear in the JSON.
     * @param team
     * @param roleMappings
     * @return
     * @throws JSONException 
     */
    private TeamSpace removeUsersGroupsFromTeam(TeamSpace team, JSONArray roleMappings)
    throws JSONException {
        // remove users that don't exist in the JSON
        ArrayList<UserRoleForTeam> userRolesToDelete = new ArrayList<UserRoleForTeam>();
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            // get the user, role that exist in the team
            SecurityUser user = userRole.getUser();
            Role role = userRole.getRole();

            boolean found = false;
            // Each existing pair is checked against every submitted entry, so the work grows as
            // existing pairs times entries. Entries without "user" are skipped in this pass.
            for (int i = 0; i < roleMappings.length(); i++) {
                JSONObject roleMapping = roleMappings.getJSONObject(i);

                String jsonUserString = JSONUtilities.getStringFromJsonObject(roleMapping, "user");
                if (jsonUserString != null) {
                    // get the user, role that exist in this JSON object
                    SecurityUser jsonUser = new UserParam(jsonUserString).getValue();
                    Role jsonRole = new RoleParam(
                            JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();

                    if (user.equals(jsonUser) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }

            // add to delete list if the user/role doesn't exist anymore
            if (!found) {
                // Pairs are collected first and removed after the loop, so team.getUserRoles() is
                // not changed while it is being iterated.
                userRolesToDelete.add(userRole);
            }
        }

        // remove users that don't exist in the JSON
        for (UserRoleForTeam userRole : userRolesToDelete) {
            team.removeUserFromRole(userRole.getUser(), userRole.getRole());
        }

        // remove groups that don't exist in the JSON
        ArrayList<GroupRoleForTeam> groupRolesToDelete = new ArrayList<GroupRoleForTeam>();
        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            // get the group, role that exist in the team
            Group group = groupRole.getGroup();
            Role role = groupRole.getRole();

            boolean found = false;
            for (int i = 0; i < roleMappings.length(); i++) {
                JSONObject roleMapping = roleMappings.getJSONObject(i);

                String jsonGroupString = JSONUtilities.getStringFromJsonObject(roleMapping, "group");
                if (jsonGroupString != null) {
                    // get the group, role that exist in this JSON object
                    Group jsonGroup = new GroupParam(jsonGroupString).getValue();
                    Role jsonRole = new RoleParam(
                            JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();

                    if (group.equals(jsonGroup) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }

            // add to delete list if the group/role doesn't exist anymore
            if (!found) {
                // Collected first for the same reason as the user pass, so team.getGroupRoles() is
                // not changed mid-iteration.
                groupRolesToDelete.add(groupRole);
            }
        }

        // remove groups that don't exist in the JSON
        for (GroupRoleForTeam groupRole : groupRolesToDelete) {
            team.removeGroupFromRole(groupRole.getGroup(), groupRole.getRole());
        }

        return team;
    }

    /**
     * Adds all users, groups(with roles) to the team if they don't exists already.
     * @param team
     * @param roleMappings
     * @return
     * @throws JSONException 
     */
    private TeamSpace addUsersGroupsToTeam(TeamSpace team, JSONArray roleMappings) throws JSONException {
        for (int i = 0; i < roleMappings.length(); i++) {
            JSONObject roleMappingJson = roleMappings.getJSONObject(i);
            String roleString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "role");
            Role role = new RoleParam(roleString).getValue();

            String userString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "user");
            String groupString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "group");

            // When an entry has both "user" and "group", only the user pair is added. The removal
            // pass still treats that entry's group as present, so a matching existing group pair
            // is kept but a new one is not created.
            if (userString != null) {
                SecurityUser user = new UserParam(userString).getValue();
                // The check leaves pairs that survived the removal pass alone, so resubmitting an
                // unchanged list adds nothing.
                if (!team.hasUserRole(user, role)) {
                    team.addUserToRole(user, role);
                }
            }
            else if (groupString != null) {
                Group group = new GroupParam(groupString).getValue();
                if (!team.hasGroupRole(group, role)) {
                    team.addGroupToRole(group, role);
                }
            }
        }

        return team;
    }
}
