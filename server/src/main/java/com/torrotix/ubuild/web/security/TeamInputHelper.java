/*
 * Reads the teamSpaceId request values, looks each one up through the team factory, and returns
 * the teams found. An unknown id adds a TeamNotFoundError field error and is left out of the list.
 * Having no ids at all adds a TeamIsRequiredError. Callers must check errors, since a partial or
 * empty list is still returned.
 */
package com.torrotix.ubuild.web.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TeamInputHelper {
    public static List<TeamSpace> getTeams(HttpServletRequest request,
            FormErrors errors) {
        List<TeamSpace> teams = new ArrayList<TeamSpace>();
        String[] teamIds = Form.getStringValues(request, "teamSpaceId");
        
        // make sure the team is specified
        if (teamIds.length > 0) {
            
            // find the requested teams
            for (String teamId : teamIds) {
                // check team is valid  
                TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(teamId);
                // One error is added per unknown id, so two bad ids give two errors on the same
                // field.
                if (team == null) {
                    errors.addFieldError("teamSpaceId", 
                        TranslateMessage.translate("TeamNotFoundError"));
                }
                else {
                    teams.add(team);
                }
            }
        }
        else {
            errors.addFieldError("teamSpaceId",
                TranslateMessage.translate("TeamIsRequiredError"));
        }
        return teams;
    }

}
