/*
 * Resolves a REST path segment to a TeamSpace through SecurityConfiguration's team factory.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

/**
 * A team named in a REST path by its id or its name.
 */
public class TeamParam extends AbstractParam<TeamSpace> {

    public TeamParam(String param) {
        super(param);
    }

    public TeamParam(TeamSpace team) {
        super(team);
    }

    @Override
    protected TeamSpace parse(String param) {
        TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(param);
        // The id is tried first, so a team whose name equals another team's id cannot be reached
        // by name, and null comes back when neither matches.
        if (team == null) {
            team = SecurityConfiguration.getTeamFactory().getTeamByName(param);
        }
        return team;
    }
}
