/*
 * Returns a JSON profile of the current user at GET /security/user. The user comes from the
 * configured user lookup. The profile gives the user's id and name and the teams the team factory
 * reports for the user. Each team lists the roles that SecurityHelper returns as manageable for
 * it. Three booleans come from Authority: security admin, team user management and team resource
 * management.
 */
package com.torrotix.ubuild.web.rest.security;

import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/security")
public class SecurityResource {

    /**
     * A separate helper is created for each resource instance; it is used only to list manageable
     * roles per team.
     */
    SecurityHelper securityHelper = new SecurityHelper();
    
    @GET
    @Path("/user")
    @Produces({"application/json"})
    public JSONObject getCurrentUser() throws Exception {
        JSONObject userJson = new JSONObject();
        // Every field below is read from this user, so the response describes the caller and never
        // another account.
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        
        userJson.put("id", user.getId());
        userJson.put("name", user.getName());
        
        JSONArray teamsJson = new JSONArray();
        List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
        for (TeamSpace team : teams) {
            JSONObject teamJson = new JSONObject();
            JSONArray rolesJson = new JSONArray();
            
            // Only roles the helper returns for this team are listed. A team with none still
            // appears, with an empty "roles" array.
            List<Role> roles = securityHelper.getUserManageableRolesForTeam(team);
            for (Role role : roles) {
                JSONObject roleJson = new JSONObject();
                roleJson.put("id", role.getId());
                roleJson.put("name", role.getName());
                rolesJson.put(roleJson);
            }
            
            teamJson.put("id", team.getId());
            teamJson.put("name", team.getName());
            teamJson.put("roles", rolesJson);
            // Example shape: {"id":…, "name":…, "roles":[{"id":…, "name":…}]}, one entry per team
            // from getAllTeamsForUser.
            teamsJson.put(teamJson);
        }
        userJson.put("teams", teamsJson);

        // These flags come from Authority permission checks and are separate from the team and
        // role lists above.
        userJson.put("isSecurityAdmin", Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN));
        userJson.put("isTeamUserManager", Authority.getInstance().hasPermission(UBuildAction.TEAM_USER_MANAGE));
        userJson.put("isTeamResourcesManager", Authority.getInstance().hasPermission(UBuildAction.TEAM_RESOURCE_MANAGE));
        
        return userJson;
    }
}
