/*
 * Links a secured object to the teams named in a JSON array. Each name is looked up through the
 * team factory, and unknown names are skipped. The object's security resource is then added to
 * every team that was found except the system team space.
 */
package com.torrotix.ubuild.web.rest;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;

public class SecureObjectJSONRenderer extends BaseJSONRenderer {
    
    public void setTeams(AbstractSecuredPersistent object, JSONArray teamsArray) throws Exception {
        List<TeamSpace> teams = new ArrayList<TeamSpace>();
        for (int i = 0; i < teamsArray.length(); i++) {
            String teamName = teamsArray.getString(i);
     
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamByName(teamName);
            if (team != null) {
                teams.add(team);
            }
        }
        TeamSpace systemTeamSpace = new SecurityHelper().getSystemTeamSpace();
        SecurityResource resource = object.getSecurityResource();
        for (TeamSpace team : teams) {
            // Teams are compared by identity, so only the exact TeamSpace instance returned by
            // SecurityHelper is excluded.
            if (team != systemTeamSpace) {
                team.addResource(null, resource);
            }
        }
    }
}
